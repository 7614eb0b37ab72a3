/*
 * Shows a single draggable floating overlay for an ongoing RTC call, and relays RTC engine
 * callbacks and button actions as status events through AgoraAppConst. All state is static, so
 * only one overlay exists at a time. showFloatBox inflates and adds the window, then replays the
 * last stored first-frame values through onFirstRemoteVideoDecoded, which either switches the
 * engine to audio-only or binds a remote video view. Every callback and button handler first
 * checks isShow and does nothing while the overlay is hidden. hideFloatBox removes the window and
 * clears the per-show state; the full-view button hides the overlay before starting
 * ChannelActivity with the call's type, key and channel.
 */
package com.taldezo.ane;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taldezo.R;
import com.taldezo.ane.util.NetworkConnectivityUtils;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Timer;

public class CallFloatBoxView {

    /**
     * The inflated overlay, non-null only between a show and hideFloatBox; the drag listener and
     * the video branch of onFirstRemoteVideoDecoded both read it.
     */
    private static View mView;
    /**
     * Guard read by showFloatBox and by every callback; it is set before the window is added, so a
     * second showFloatBox call while shown is ignored.
     */
    private static Boolean isShow = false;
    private static WindowManager mWindowManager;
    /**
     * Context from the last show, kept for building the renderer view and for starting
     * ChannelActivity after the overlay is hidden.
     */
    private static Context mContext;
    private static int mTime;
    private static Timer timer;
    private static Bundle mBundle;

    private static Button btnToFull;

    private static String TAG = "CallFloatBoxView";

    /**
     * Does nothing if an overlay is already shown; time and bundle are only stored here, and
     * hideFloatBox resets them.
     */
    public static void showFloatBox(Context context, Bundle bundle, final int time) {
        if (!isShow) {
            mContext = context;
            isShow = true;
            mTime = time;
            mBundle = bundle;

            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // From Oreo on the overlay is added as an application overlay, from KitKat as a toast
            // window, on older releases as a system alert window.
            params.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) ?
                    WindowManager.LayoutParams.TYPE_TOAST :
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // Touches outside the overlay pass to the windows behind it and the overlay never
            // takes key focus, so the app underneath stays usable.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            params.format = PixelFormat.TRANSLUCENT;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.LEFT;
            // Starts 4 px from the left edge, with y set to the display height minus 4.
            params.x = 4;
            params.y = context.getResources().getDisplayMetrics().heightPixels - 4;


            mView = LayoutInflater.from(context).inflate(R.layout.activity_room_small, null);

            btnToFull = mView.findViewById(R.id.btnToFull);


            btnToFull.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didClickFullViewButton();
                }
            });


            // 设置页面拖动事件
            mView.setOnTouchListener(new View.OnTouchListener() {
                // Per-listener drag state: lastX and lastY hold the touch-down point within the
                // view, oldOffsetX and oldOffsetY hold the window position at the start of a drag,
                // and tag marks that a drag has moved the window.
                float lastX, lastY;
                int oldOffsetX, oldOffsetY, tag = 0;

                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    final float x = event.getX();
                    final float y = event.getY();
                    // The origin is captured only while tag is 0, that is, before the first move
                    // of a drag.
                    if (tag == 0) {
                        oldOffsetX = params.x;  // 偏移量
                        oldOffsetY = params.y;  // 偏移量
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = x;
                        lastY = y;
                    } else if (action == MotionEvent.ACTION_MOVE) {

                        // The finger's offset from the touch-down point is scaled down by three,
                        // so a 30 px move shifts the window by 10 px; the int cast drops sub-pixel
                        // parts.
                        params.x += (int) (x - lastX) / 3;
                        params.y += (int) (y - lastY) / 3;

                        tag = 1;
                       if (mView != null)
                          mWindowManager.updateViewLayout(mView, params);
                    } else if (action == MotionEvent.ACTION_UP) {
                        int newOffsetX = params.x;
                        int newOffsetY = params.y;
                        // A drag that moved the window more than 20 px on either axis clears tag,
                        // so the next gesture records a new origin; shorter drags keep tag at 1,
                        // and later comparisons still measure from the older origin.
                        if (Math.abs(oldOffsetX - newOffsetX) > 20
                                || Math.abs(oldOffsetY - newOffsetY) > 20) {
                            tag = 0;
                        }

                    }
                    // Consuming every event keeps the following move and up events coming to this
                    // listener.
                    return true;
                }
            });


            // The window is added before the engine calls below, so the video branch of
            // onFirstRemoteVideoDecoded can find its container inside mView.
            mWindowManager.addView(mView, params);
            setupRtcEngine();
            initViews();
            setupChannel();

            // When offline, error code 104 is reported but the show still goes ahead.
            if (!NetworkConnectivityUtils.isConnectedToNetwork(mContext)) {
                AgoraAppConst.dispatchStatusEventAsync("AgoraRtcErrorCode","104");
            }

            // Replays the last values stored by onFirstRemoteVideoDecoded so the overlay takes on
            // the current audio or video state at once.
            onFirstRemoteVideoDecoded(AgoraAppConst._uid,AgoraAppConst._width,AgoraAppConst._height,AgoraAppConst._elapsed);

        }
    }

    private static void setupRtcEngine()
    {

    }

    private static void setupChannel()
    {

    }

    private static void initViews()
    {

    }


    /**
     * Stores its arguments in AgoraAppConst for the next showFloatBox, then configures the engine
     * according to the calling type. The video branch needs mView to be inflated, since it adds
     * the renderer to a container inside it.
     */
    public static void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {

        AgoraAppConst._uid = uid;
        AgoraAppConst._width = width;
        AgoraAppConst._height = height;
        AgoraAppConst._elapsed = elapsed;

        // 257: audio call
        if (AgoraAppConst.mCallingType == 257) {
            AgoraAppConst.dispatchStatusEventAsync("AgoraAppConst.mCallingType","语音:"+AgoraAppConst.mCallingType);
            AgoraAppConst.getRtcEngine().disableVideo();

            AgoraAppConst.getRtcEngine().muteLocalVideoStream(true);
            AgoraAppConst.getRtcEngine().muteAllRemoteVideoStreams(true);

            // Joins the channel only when no users are counted; Integer.parseInt throws if
            // optionalUid is not a decimal integer.
            if(AgoraAppConst.totalUserCount == 0)
            {
                AgoraAppConst.getRtcEngine().joinChannel(AgoraAppConst.mVendorKey, AgoraAppConst.mChannelID, "", Integer.parseInt(AgoraAppConst.optionalUid));
            }
        }else
        {
            AgoraAppConst.dispatchStatusEventAsync("AgoraAppConst.mCallingType","视频:"+AgoraAppConst.mCallingType);
            FrameLayout container = mView.findViewById(R.id.user_local_view2);
            final SurfaceView remoteView = RtcEngine.CreateRendererView(mContext);
            container.addView(remoteView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.MATCH_PARENT));
            // Puts the remote video surface above the overlay window rather than behind it.
            remoteView.setZOrderOnTop(true);
            remoteView.setZOrderMediaOverlay(true);
            AgoraAppConst.getRtcEngine().enableVideo();


            // A negative return means the engine did not accept the canvas.
            int successCode = AgoraAppConst.getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            // retry once after a short delay if the remote view could not be bound yet
            if(successCode < 0)
            {
                // new Handler() uses the calling thread's Looper, so this path must run on a
                // thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        AgoraAppConst.getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                        remoteView.invalidate();
                    }
                },500);
            }
        }
    }

    /**
     * Removes the window and resets per-show state only when shown and inflated; otherwise nothing
     * changes, and the result is 0 in every case.
     */
    public static int hideFloatBox() {
        if (isShow) {
            if (mView != null) {
                mWindowManager.removeView(mView);
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
                isShow = false;
                mView = null;
                mTime = 0;
                mBundle = null;
                mLastRxBytes = 0;
                mLastTxBytes = 0;
                mLastDuration = 0;
            }
        }
        return 0;
    }

    /**
     * 恢复app，关闭悬浮窗口
     */
    private static void onClickToResume() {
        // The overlay is removed before the activity starts, which keeps the current calling type.
        hideFloatBox();
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and starting
        // an activity from a non-Activity context requires it.
        Intent intent = new Intent(mContext, ChannelActivity.class);
        intent.putExtra("EXTRA_CALLING_TYPE", AgoraAppConst.mCallingType);
        intent.putExtra("EXTRA_VENDOR_KEY",AgoraAppConst.mVendorKey);
        intent.putExtra("EXTRA_CHANNEL_ID",AgoraAppConst.mChannelID);
        intent.putExtra("TO_FULL", "intent");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private static int mLastRxBytes = 0;
    private static int mLastTxBytes = 0;
    private static int mLastDuration = 0;

    public static void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {

        if(isShow)
        {
                // Average KB/s since the last baseline, using integer division: 204800 new bytes
                // over 9 s gives 200 / (9 + 1) = 20KB/s; the +1 also avoids dividing by zero when
                // the duration has not advanced.
                String bytesAmount = ((stats.txBytes + stats.rxBytes - mLastTxBytes - mLastRxBytes)
                        / 1024) / (stats.totalDuration - mLastDuration + 1) + "KB/s";

                // The baselines advance only while shown and are cleared by hideFloatBox, so the
                // first report after showing again measures from the start of the call.
                mLastRxBytes = stats.rxBytes;
                mLastTxBytes = stats.txBytes;
                mLastDuration = stats.totalDuration;

                AgoraAppConst.dispatchStatusEventAsync("reportRtcStats",bytesAmount);
            }
    }

    public static void onUserJoined(int uid,int elapsed)
    {
        if(isShow)
        {
            // The payload is uid:totalUserCount, with the count read from AgoraAppConst rather
            // than tracked here.
            AgoraAppConst.dispatchStatusEventAsync("didJoinedOfUid",String.valueOf(uid)+":"+String.valueOf(AgoraAppConst.totalUserCount));
        }

    }

    public static void onUserOffline(int uid,int reason)
    {
        if(isShow) {
            AgoraAppConst.dispatchStatusEventAsync("didOfflineOfUid", String.valueOf(uid) + ":" + String.valueOf(AgoraAppConst.totalUserCount));
        }
    }


    private static void setupTime(final TextView tx) {

    }

    public static void onJoinChannelSuccess(String channel,int uid,int elapsed) {
        if(isShow) {
            // Reports channel:uid:elapsed, then reports the local uid and name through
            // didJoinChannel.
            AgoraAppConst.dispatchStatusEventAsync("onJoinChannelSuccess", channel+":"+String.valueOf(uid)+":"+String.valueOf(elapsed));
            didJoinChannel();
        }
    }

    public static void didJoinChannel() {
        if(isShow) {
            AgoraAppConst.dispatchStatusEventAsync("joinChannel", AgoraAppConst.optionalUid + ":" + AgoraAppConst.optionalName);
        }
    }


    //切换
    public static void didClickVideoButton() {
        if(isShow) {
            // Turns video back on in both directions and unmutes local audio, reversing what
            // didClickAudioButton switches off.
            AgoraAppConst.getRtcEngine().enableVideo();

            AgoraAppConst.getRtcEngine().muteLocalVideoStream(false);
            AgoraAppConst.getRtcEngine().muteLocalAudioStream(false);

            //接收远端视频
            AgoraAppConst.getRtcEngine().muteAllRemoteVideoStreams(false);

            AgoraAppConst.dispatchStatusEventAsync("didClickVideoButton", TAG);
        }
    }

    /**
     * close video feed
     */
    public static void didClickAudioButton() {
        if(isShow) {
            AgoraAppConst.getRtcEngine().disableVideo();

            AgoraAppConst.getRtcEngine().muteLocalVideoStream(true);

            AgoraAppConst.getRtcEngine().muteAllRemoteVideoStreams(true);

            AgoraAppConst.dispatchStatusEventAsync("didClickAudioButton", TAG);
        }
    }

    /* 挂电话 */
    public static void didClickHungUpButton() {
        if(isShow) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AgoraAppConst.getRtcEngine().leaveChannel();
                }
            }).run();
            hideFloatBox();
            AgoraAppConst.dispatchStatusEventAsync("didClickHungUpButton", TAG);
        }

    }

    /**
     * Like the lock and unlock handlers, this only reports the click while shown and changes no
     * engine or view state.
     */
    public static void didClickSmallViewButton() {
        if(isShow) {
            AgoraAppConst.dispatchStatusEventAsync("didClickSmallViewButton", TAG);
        }
    }

    public static void didClickFullViewButton() {
        if(isShow) {
            // isShow was checked before the overlay is hidden here, so the click is still reported
            // after the full call screen has been started.
            onClickToResume();
            AgoraAppConst.dispatchStatusEventAsync("didClickFullViewButton", TAG);
        }
    }

    public static void didClickSwitchCameraButton() {
        if(isShow) {
            AgoraAppConst.getRtcEngine().switchCamera();
            AgoraAppConst.dispatchStatusEventAsync("didClickSwitchCameraButton", TAG);
        }
    }

    public static void didClickLockControlButton() {
        if(isShow) {
            AgoraAppConst.dispatchStatusEventAsync("didClickLockControlButton", TAG);
        }
    }

    public static void didClickUnlockControlButton() {

            if (isShow) {
                AgoraAppConst.dispatchStatusEventAsync("didClickUnlockControlButton", TAG);
            }
        }
    }
