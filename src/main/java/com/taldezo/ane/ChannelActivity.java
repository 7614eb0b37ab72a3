/*
 * Runs a full-screen call screen for one RTC channel, switching between video and audio mode.
 * onCreate creates the engine, binds the views, asks for permissions, starts a tick timer and then
 * applies the calling type through the same handlers the buttons use. Shared call state lives in
 * static fields of AgoraAppConst: the engine, calling type, remote user count, and the last remote
 * uid and frame size. Engine callbacks post to the UI thread before they touch any view. Most
 * steps and every caught exception are reported through AgoraAppConst.dispatchStatusEventAsync.
 */
package com.taldezo.ane;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldezo.R;
import com.taldezo.ane.util.NetworkConnectivityUtils;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives engine events once setUpVideo registers it. It stops receiving them when smallView,
 * didClickHungUpButton or onDestroy pass null to setEngineEventHandlerActivity.
 */
public class ChannelActivity extends BaseEngineEventHandlerActivity {
    public static String TAG = "ChannelActivity";
    public static final String EXTRA_VENDOR_KEY = "EXTRA_VENDOR_KEY";
    public static final String EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID";
    public static final String EXTRA_CALLING_TYPE = "EXTRA_CALLING_TYPE";
    public static final String TO_FULL = "TO_FULL";
    /**
     * Shown by onUpdateSessionStats when traffic is flowing but totalUserCount is still 0 or
     * below.
     */
    public static final String room_prepare = "Waiting for response...\n" + "正在等待对方进入教室...";
    /**
     * Shown when the measured rate rounds down to 0 KB/s, and on error code 104, including the
     * offline check in onCreate.
     */
    public static final String network_error = "Unable to " + "connect.\nPlease check your Internet connection.\n" +
            "无法连接，请检查你的网络";

    private SurfaceView mLocalView;
    private TextView mByteCounts;
    private Button btnSwitchCamera;
    private Button btnToSmall;
    private Button btnVideoCall;
    private Button btnAudioCall;
    private Button btnHungUp;
    private Button btnCloseCameraConfig;
    private Button btnCloseAlertConfig;
    private TextView appNotification;
    private FrameLayout myCameraViewContainer;
    private FrameLayout otherCameraViewContainer;
    private FrameLayout otherAudioViewContainer;
    private FrameLayout cameraConfigViewContainer;
    private FrameLayout alertConfigViewContainer;
    private LinearLayout videoBtnGroup;
    private LinearLayout audioBtnGroup;

    /**
     * Baselines from the previous stats callback, so each report shows traffic since the last one
     * rather than since joining.
     */
    private int mLastRxBytes = 0;
    private int mLastTxBytes = 0;
    private int mLastDuration = 0;

    /**
     * Counts timer ticks, one every 1.5 s after the first, and is handed to the floating box when
     * the call is shrunk.
     */
    private int time = 0;
    /**
     * Gate for every didClick handler. It is false during most of onCreate and after smallView, so
     * those handlers then only report or do nothing.
     */
    private boolean isShow;
    /**
     * Tap debounce: set by the first accepted tap and cleared by the next timer tick, so further
     * taps are dropped for up to 1.5 s.
     */
    private boolean isControlDelay;
    public static final int CAMERA_JAVA_REQUEST_CODE = 100;

    /**
     * Both are cancelled and nulled in onDestroy and in didClickHungUpButton, so whichever comes
     * second skips them.
     */
    private Timer globalTimer;
    private TimerTask timerTask;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,// full
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_room);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A missing extra falls back to 257, so an intent without a calling type opens as an audio
        // call.
        AgoraAppConst.mCallingType = getIntent().getIntExtra(EXTRA_CALLING_TYPE, 257);
        isShow = false;
        CallFloatBoxView.hideFloatBox();
        // The engine must exist and the views must be bound before the handler call at the end of
        // onCreate. That handler uses the engine and myCameraViewContainer.
        setUpVideo();
        initViews();
        // The answers arrive later in onRequestPermissionsResult, which sets the AgoraAppConst
        // permission flags.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET, Manifest.permission.SYSTEM_ALERT_WINDOW}, CAMERA_JAVA_REQUEST_CODE);
        // Started before the simulated tap below, because only a tick clears the isControlDelay
        // that tap sets.
        setupTime();
        // 256: video call, 257: audio call
        if (256 == AgoraAppConst.mCallingType){
            // isShow is still false here, so the chosen handler only reports its name. The tap
            // still sets isControlDelay, which blocks real taps until the first tick about one
            // second later.
            View simulateClick = new View(getApplicationContext());
            simulateClick.setId(R.id.btnVideoCall);
            onUserInteraction(simulateClick);
        }
        else if(257 == AgoraAppConst.mCallingType){
            View simulateClick = new View(getApplicationContext());
            simulateClick.setId(R.id.btnAudioCall);
            onUserInteraction(simulateClick);
        }
        // The offline case goes through onError(104), so it shows the same text as an
        // engine-reported error 104.
        if (!NetworkConnectivityUtils.isConnectedToNetwork(getApplicationContext())) {
            onError(104);
        }
        // Any non-null TO_FULL extra replays the last saved remote uid and size, so the remote
        // view is rebuilt without waiting for a new first frame.
        String toFull = getIntent().getStringExtra(TO_FULL);
        if (toFull != null) {
            onFirstRemoteVideoDecoded(AgoraAppConst._uid,AgoraAppConst._width,AgoraAppConst._height,AgoraAppConst._elapsed);
        }
        AgoraAppConst.currentActivity = this;
        isShow = true;
        // With isShow now true, this is the call that applies the calling type: the audio button's
        // handler for 257, else the video button's, which creates the local view, unmutes, sets
        // mCallingType to 256 and joins when no remote user is counted.
        if (257 == AgoraAppConst.mCallingType) {
            didClickAudioButton();
        } else {
            didClickVideoButton();
        }
    }

    // check Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        // Any exception is reported instead of thrown, so a bad result cannot crash the screen.
        try {
            switch (requestCode) {
                case CAMERA_JAVA_REQUEST_CODE:  // open Camera Access
                    // permissions and grantResults are parallel arrays: index k of one belongs to
                    // index k of the other. An empty result leaves every flag unchanged.
                    for (int k = 0;k < grantResults.length;k ++) {
                        if (grantResults[k] == PackageManager.PERMISSION_GRANTED) {
                            if (permissions[k].equals(Manifest.permission.CAMERA)){
                                AgoraAppConst.isOpenCamera = true;
                            }
                            else if (permissions[k].equals(Manifest.permission.RECORD_AUDIO)) {
                                AgoraAppConst.isOpenAudio = true;
                            }
                            else if (permissions[k].equals(Manifest.permission.INTERNET)) {
                                AgoraAppConst.isINTERNET = true;
                            }
                            else if (permissions[k].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                                AgoraAppConst.isAlertWindow = true;
                            }
                            AgoraAppConst.dispatchStatusEventAsync("onRequestPermissionsResult", "开启:" + permissions[k] + ":" + String.valueOf(grantResults[k]));
                        }
                        else{
                            // Denying either the camera or audio opens the camera configuration
                            // panel. Denying INTERNET or SYSTEM_ALERT_WINDOW only clears the flag.
                            if (permissions[k].equals(Manifest.permission.CAMERA)){
                                AgoraAppConst.isOpenCamera = false;
                                showCameraConfig();
                            }
                            else if (permissions[k].equals(Manifest.permission.RECORD_AUDIO)) {
                                AgoraAppConst.isOpenAudio = false;
                                showCameraConfig();
                            }
                            else if (permissions[k].equals(Manifest.permission.INTERNET)) {
                                AgoraAppConst.isINTERNET = false;
                            }
                            else if (permissions[k].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                                AgoraAppConst.isAlertWindow = false;
                            }

                            AgoraAppConst.dispatchStatusEventAsync("onRequestPermissionsResult", "未开启:" + permissions[k] + ":" + String.valueOf(grantResults[k]));
                        }
                    }
                    break ;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
        catch (Exception ex) {
            AgoraAppConst.dispatchStatusEventAsync("onRequestPermissionsResult.Error", ex.toString());
        }
    }

    /**
     * Reports the device details, then joins the channel named by mChannelID, passing mVendorKey
     * first and an empty info string.
     */
    void setupChannel() {
        // 上报系统版本
        AgoraAppConst.dispatchStatusEventAsync("系统版本", String.valueOf(Build.VERSION.SDK_INT));

        // 上报设备机型
        AgoraAppConst.dispatchStatusEventAsync("设备机型", Build.MODEL);

        if (AgoraAppConst.isAudience) {
        }
        // Integer.parseInt throws NumberFormatException when optionalUid is null or not a whole
        // number. Nothing here catches it.
        AgoraAppConst.getRtcEngine().joinChannel(AgoraAppConst.mVendorKey, AgoraAppConst.mChannelID, "", Integer.parseInt(AgoraAppConst.optionalUid));
    }

    /**
     * Creates the engine from the vendor key and routes its events to this activity before
     * enabling video. The profile result code is reported together with the resolution that was
     * asked for.
     */
    void setUpVideo() {
        AgoraAppConst.setRtcEngine(AgoraAppConst.mVendorKey);
        AgoraAppConst.setEngineEventHandlerActivity(this);
        // 开启视频
        AgoraAppConst.getRtcEngine().enableVideo();

        try {
            // Failures are reported through a status event rather than thrown, so the screen still
            // opens when the profile cannot be set.
            int successCode = AgoraAppConst.getRtcEngine().setVideoProfile(AgoraAppConst.resolution, false);
            AgoraAppConst.dispatchStatusEventAsync("setVideoProfile", String.valueOf(successCode) + ":" + String.valueOf(AgoraAppConst.resolution));
        }
        catch (Exception ex) {
            AgoraAppConst.dispatchStatusEventAsync("setVideoProfileError", ex.toString());
        }
    }

    /**
     * Creates the local preview at most once while mLocalView is non-null. disposeLocalView resets
     * it, so the next switch to video builds a fresh view.
     */
    void ensureLocalViewIsCreated() {
        if (mLocalView == null) {
            // 设定自己的画面
            mLocalView = AgoraAppConst.getRtcEngine().CreateRendererView(getApplicationContext());
            myCameraViewContainer.addView(mLocalView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            AgoraAppConst.getRtcEngine().enableVideo();
            // 设定自己的画面
            AgoraAppConst.getRtcEngine().setupLocalVideo(new VideoCanvas(mLocalView));
        }
    }

    /**
     * Empties the local container and forgets the view. This is what lets ensureLocalViewIsCreated
     * add a new one later.
     */
    void disposeLocalView() {
        if (myCameraViewContainer != null){
            myCameraViewContainer.removeAllViews();
        }
        mLocalView = null;
    }

    /**
     * Every button gets the listener from getViewClickListener. The container and text lookups
     * must succeed before any show or hide helper has something to change.
     */
    void initViews() {
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnToSmall = findViewById(R.id.btnToSmall);
        btnVideoCall = findViewById(R.id.btnVideoCall);
        btnAudioCall = findViewById(R.id.btnAudioCall);
        btnHungUp = findViewById(R.id.btnHungUp);
        btnCloseCameraConfig = findViewById(R.id.btnCloseCameraConfig);
        btnCloseAlertConfig = findViewById(R.id.btnCloseAlertConfig);

        btnSwitchCamera.setOnClickListener(getViewClickListener());
        btnToSmall.setOnClickListener(getViewClickListener());
        btnVideoCall.setOnClickListener(getViewClickListener());
        btnAudioCall.setOnClickListener(getViewClickListener());
        btnHungUp.setOnClickListener(getViewClickListener());
        btnCloseCameraConfig.setOnClickListener(getViewClickListener());
        btnCloseAlertConfig.setOnClickListener(getViewClickListener());

        appNotification = findViewById(R.id.app_notification);
        appNotification.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        appNotification.setGravity(Gravity.CENTER);

        myCameraViewContainer = findViewById(R.id.my_local_view);
        otherCameraViewContainer = findViewById(R.id.other_user_local_view);
        otherAudioViewContainer = findViewById(R.id.other_user_audio_view);
        cameraConfigViewContainer = findViewById(R.id.camera_config_view);
        alertConfigViewContainer = findViewById(R.id.alert_config_view);

        mByteCounts = findViewById(R.id.stat_bytes);
        videoBtnGroup = findViewById(R.id.videoCallGrup);
        audioBtnGroup = findViewById(R.id.audioCallGrup);
    }

    /**
     * Opens the floating box with the current tick count, then hands the call over by closing this
     * screen.
     */
    private void smallView() {
        try{
            Bundle bundle = new Bundle();
            CallFloatBoxView.showFloatBox(getApplicationContext(), bundle, time);
        }
        catch (Exception ex)
        {
            AgoraAppConst.dispatchStatusEventAsync("smallViewError", ex.toString());
            // When the box fails to open, the method returns here, so this screen stays open,
            // registered and usable.
            return ;
        }
        AgoraAppConst.dispatchStatusEventAsync("smallView", "smallView");
        // Clearing isShow first means no didClick handler can act while the activity finishes.
        isShow = false;
        // stop receiving engine events in this activity
        AgoraAppConst.setEngineEventHandlerActivity(null);
        finish();
    }

    /**
     * Each tick hops to the UI thread, so time and isControlDelay are only changed on the thread
     * that reads them.
     */
    void setupTime() {
        timerTask = new TimerTask(){
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        time ++;
                        isControlDelay = false;
                    }
                });
            }
        };
        globalTimer = new Timer();
        // The first tick fires at 1000 ms and later ones every 1500 ms: at 1.0 s, 2.5 s, 4.0 s and
        // so on.
        globalTimer.schedule(timerTask, 1000, 1500);
    }

    /**
     * For 256, switches to the video layout and re-attaches the remote view that is already in the
     * container. For 257, switches only the layout. Any other value changes nothing.
     */
    void updateRemoteUserViews(int callingType) {
        if (256 == callingType) {
            showVideoView();
            try{
                if (otherCameraViewContainer != null && otherCameraViewContainer.getChildCount() > 0) {
                    // Only the first child is used; onFirstRemoteVideoDecoded leaves at most one
                    // child there.
                    SurfaceView someUserCameraView = (SurfaceView)otherCameraViewContainer.getChildAt(0);
                    AgoraAppConst.dispatchStatusEventAsync("updateRemoteUserViews", "1");
                    if (someUserCameraView != null) {
                        someUserCameraView.setZOrderOnTop(true);
                        someUserCameraView.setZOrderMediaOverlay(true);
                        // the remote view's id holds the remote uid
                        int savedUid = someUserCameraView.getId();
                        AgoraAppConst.dispatchStatusEventAsync("updateRemoteUserViews", String.valueOf(savedUid));
                        // 开启视频
                        AgoraAppConst.getRtcEngine().enableVideo();
                        AgoraAppConst.getRtcEngine().setupRemoteVideo(new VideoCanvas(someUserCameraView, 3, savedUid));
                    }
                }
            }
            catch(Exception ex){
                AgoraAppConst.dispatchStatusEventAsync("updateRemoteUserViewsError", ex.toString());
            }
        }
        else if (257 == callingType) {
            showAudioView();
        }
    }

    /**
     * Dispatches by view id, and only while isControlDelay is false. A tap inside the debounce
     * window is dropped entirely, even for an id that would go to super.
     */
    @Override
    public void onUserInteraction(View view) {
        if (!isControlDelay) {
            isControlDelay = true;
            int id = view.getId();
            if (id == R.id.btnVideoCall) {
                didClickVideoButton();
            } else if (id == R.id.btnAudioCall){
                didClickAudioButton();
            } else if (id == R.id.btnHungUp){
                didClickHungUpButton();
            } else if (id == R.id.btnSwitchCamera){
                didClickSwitchCameraButton();
            } else if (id == R.id.btnToSmall){
                didClickSmallViewButton();
            } else if (id == R.id.btnCloseCameraConfig){
                hideCameraConfig();
            } else if (id == R.id.btnCloseAlertConfig){
                hideAlertConfig();
            } else
                super.onUserInteraction(view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //按下回退键的时候
    @Override
    public void onBackPressed() {
        // Does not call super, so Back does not close the screen directly. The close comes from
        // onLeaveChannel while this activity is still the registered handler.
        AgoraAppConst.dispatchStatusEventAsync("onBackPressed", "onBackPressed");
        // Because run() is called directly, leaveChannel runs on the calling thread before the
        // flag below is cleared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AgoraAppConst.getRtcEngine().leaveChannel();
            }
        }).run();
        // Lets the screen turn off again once the call is being left.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {
        // Computes and shows a rate on the UI thread, since it updates a TextView and the baseline
        // fields.
        runOnUiThread(new Runnable() {
            public void run() {

                // Bytes since the last report, in whole KB, divided by elapsed seconds plus 1,
                // which keeps the divisor above 0 when the duration has not advanced. Example: a
                // byte total going from 10000 to 112400 (102400 bytes, 100 KB) while totalDuration
                // goes from 10 to 11 gives 100 / 2 = "50KB/s".
                String result = ((stats.txBytes + stats.rxBytes - mLastTxBytes - mLastRxBytes) / 1024 / (stats.totalDuration - mLastDuration + 1))+"KB/s";

                mByteCounts.setText(result);

                mLastRxBytes = stats.rxBytes;
                mLastTxBytes = stats.txBytes;
                mLastDuration = stats.totalDuration;

                AgoraAppConst.dispatchStatusEventAsync("reportRtcStats", result);

                // Integer division turns fewer than 1024 new bytes per second step into "0KB/s",
                // which is treated as a lost network.
                if (result.equals("0KB/s")) {
                    showNotification(network_error);
                }
                else{
                    if (AgoraAppConst.totalUserCount > 0) {
                        hideNotification();
                    }
                    else{
                        showNotification(room_prepare);
                    }
                }
            }
        });
    }

    /**
     * Records the remote frame details, then builds a fresh remote view on the UI thread bound to
     * that uid.
     */
    @Override
    public synchronized void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        AgoraAppConst.dispatchStatusEventAsync("onFirstRemoteVideoDecoded", String.valueOf(uid));
try{
    // These saved values are what onCreate replays when opened with TO_FULL.
    AgoraAppConst._uid = uid;
    AgoraAppConst._width = width;
    AgoraAppConst._height = height;
    AgoraAppConst._elapsed = elapsed;
}
catch(Exception ex){
    AgoraAppConst.dispatchStatusEventAsync("onFirstRemoteVideoDecoded error11", ex.toString());
}

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // 对方的画面
                    SurfaceView surfaceV = RtcEngine.CreateRendererView(getApplicationContext());
                    try{
                        if (otherCameraViewContainer != null && otherCameraViewContainer.getChildCount() > 0){
                            // The old view is removed first, so the container holds only the view
                            // for the newest uid.
                            otherCameraViewContainer.removeAllViews();
                        }
                    }
                    catch(Exception ex){
                        AgoraAppConst.dispatchStatusEventAsync("onFirstRemoteVideoDecoded00", ex.toString());
                    }

                    otherCameraViewContainer.addView(surfaceV, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    // The uid is stored as the view id; updateRemoteUserViews reads it back to
                    // rebind the same stream.
                    surfaceV.setId(uid);
                    surfaceV.setZOrderOnTop(true);
                    surfaceV.setZOrderMediaOverlay(true);
                    AgoraAppConst.getRtcEngine().enableVideo();
                    int successCode = AgoraAppConst.getRtcEngine().setupRemoteVideo(new VideoCanvas(surfaceV, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                    // A negative result is retried once, 500 ms later, with the same view and uid.
                    // The Handler is created on the UI thread, so the retry runs there too.
                    if (successCode < 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AgoraAppConst.getRtcEngine().setupRemoteVideo(new VideoCanvas(surfaceV, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                                surfaceV.invalidate();
                            }
                        }, 500);
                    }
                }
                catch(Exception ex){
                    AgoraAppConst.dispatchStatusEventAsync("onFirstRemoteVideoDecoded error22", ex.toString());
                }
            }
        });
    }

    /**
     * Only remembers the latest joined uid. totalUserCount is reported but not changed here.
     */
    @Override
    public synchronized void onUserJoined(int uid, int elapsed) {
        AgoraAppConst._uid = uid;
        AgoraAppConst.dispatchStatusEventAsync("didJoinedOfUid", String.valueOf(uid) + ":" + String.valueOf(AgoraAppConst.totalUserCount));
    }

    @Override
    public void onUserOffline(int uid) {
        // Reports the uid and the user count as they stand when this callback runs.
        AgoraAppConst.dispatchStatusEventAsync("didOfflineOfUid", String.valueOf(uid) + ":" + String.valueOf(AgoraAppConst.totalUserCount));
        // Clears the saved uid only when it belongs to the user who left. The departure of any
        // other user leaves it unchanged.
        if (AgoraAppConst._uid == uid){
            AgoraAppConst._uid = 0;
        }
        // 如果已经不存在用户则直接移除对方的画面
        if (AgoraAppConst.totalUserCount <= 0) {
            // This catch covers only posting the task; an exception inside run() on the UI thread
            // is not caught here.
            try{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (otherCameraViewContainer != null && otherCameraViewContainer.getChildCount() > 0){
                            otherCameraViewContainer.removeAllViews();
                        }
                    }
                });
            }
            catch(Exception ex){
                AgoraAppConst.dispatchStatusEventAsync("didOfflineOfUidError3", ex.toString());
            }
        }
    }

    /**
     * Null-safe; both reasons for showing text go through here.
     */
    private void showNotification(final String status) {
        try{
            if (appNotification != null){
                appNotification.setVisibility(View.VISIBLE);
                appNotification.setText(status);
            }
        }
        catch(Exception ex){
            AgoraAppConst.dispatchStatusEventAsync("showNotificationError", ex.toString());
        }
    }

    private void hideNotification() {
        try{
            if (appNotification != null){
                // INVISIBLE keeps the layout space, so hiding the text does not move other views.
                appNotification.setVisibility(View.INVISIBLE);
            }
        }
        catch(Exception ex){
            AgoraAppConst.dispatchStatusEventAsync("hideNotificationError", ex.toString());
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Closing the screen on leaving is what makes Back and hang up end in finish.
     */
    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        // finish current Activity
        try{
            finish();
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        if (isFinishing()) {
            return;
        }
    }

    /**
     * Every code is reported before the finishing check. Codes 104, 1002 and 1003 each change the
     * UI, and any other code is only reported.
     */
    @Override
    public synchronized void onError(int err) {
        AgoraAppConst.dispatchStatusEventAsync("AgoraRtcErrorCode", String.valueOf(err));
        // Once finishing, no panel or text is shown for the error.
        if (isFinishing()) {
            return;
        }
        if (104 == err) {
            AgoraAppConst.dispatchStatusEventAsync("AgoraRtcErrorCode", "104error");
            showNotification(network_error);
        }
        if (1002 == err) {
            showCameraConfig();
        }
        if (1003 == err) {
            showCameraConfig();
        }
    }

    /**
     * Formats a byte count with decimal or binary prefixes. Example: 1536 with si false gives exp
     * 1, prefix "Ki" and "1.5 KiB". With si true, the same value gives "1.5 kB". Values below the
     * unit, including negative ones, come back as plain "B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String s;
        if (bytes < unit) {
            s = bytes + " B";
        } else {
            // exp is the power of the unit that fits, found by truncating a logarithm. For 1536 in
            // base 1024, log ratio 1.06 truncates to 1.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            // exp minus 1 indexes the prefix letters, so exp 1 maps to K or k. The binary form
            // appends "i".
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
            s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return s;
    }

    /**
     * After the base class handles the join, reports it, then forces speaker output on whatever
     * its state was.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        super.onJoinChannelSuccess(channel, uid, elapsed);
        AgoraAppConst.dispatchStatusEventAsync("onJoinChannelSuccess", channel + ":" + String.valueOf(uid) + ":" + String.valueOf(elapsed));
        didJoinChannel();
        // 防止没开启扬声器 打开扬声器
        boolean isSpeakerphoneEnabled = AgoraAppConst.getRtcEngine().isSpeakerphoneEnabled();
        int open = 0;
        if (!isSpeakerphoneEnabled) {
            AgoraAppConst.dispatchStatusEventAsync("isSpeakerphoneEnabled", "扬声器没有开启");
        }
        else{
            AgoraAppConst.dispatchStatusEventAsync("isSpeakerphoneEnabled", "扬声器已经开启");
        }
        // 设为扬声器设备
        open = AgoraAppConst.getRtcEngine().setEnableSpeakerphone(true);
        if (open < 0) {
            AgoraAppConst.dispatchStatusEventAsync("setEnableSpeakerphone", "开启扬声器失败");
        }
        // Sets the speakerphone volume to 255 on every successful join.
        AgoraAppConst.getRtcEngine().setSpeakerphoneVolume(255);
    }

    /**
     * Stops the tick timer and removes this activity from the shared engine and activity slots.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (globalTimer != null) {
            globalTimer.cancel();
            globalTimer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Clearing the handler again is harmless when smallView or hang up already did it.
        AgoraAppConst.setEngineEventHandlerActivity(null);
        AgoraAppConst.currentActivity = null;
        AgoraAppConst.dispatchStatusEventAsync("onDestroy", "onDestroy");
    }


    /**
     * Audio layout: the video views are hidden and the audio view is shown. The button groups are
     * swapped in the opposite direction, so videoBtnGroup is visible here.
     */
    private void showAudioView() {
        if (videoBtnGroup != null) {
            videoBtnGroup.setVisibility(View.VISIBLE);
        }
        if (audioBtnGroup != null) {
            audioBtnGroup.setVisibility(View.INVISIBLE);
        }
        if (myCameraViewContainer != null) {
            myCameraViewContainer.setVisibility(View.INVISIBLE);
        }
        if (otherCameraViewContainer != null) {
            otherCameraViewContainer.setVisibility(View.INVISIBLE);
        }
        if (otherAudioViewContainer != null) {
            otherAudioViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exact mirror of showAudioView; each of the five views has the opposite visibility.
     */
    private void showVideoView() {
        if (videoBtnGroup != null) {
            videoBtnGroup.setVisibility(View.INVISIBLE);
        }
        if (audioBtnGroup != null) {
            audioBtnGroup.setVisibility(View.VISIBLE);
        }
        if (myCameraViewContainer != null) {
            myCameraViewContainer.setVisibility(View.VISIBLE);
        }
        if (otherCameraViewContainer != null) {
            otherCameraViewContainer.setVisibility(View.VISIBLE);
        }
        if (otherAudioViewContainer != null) {
            otherAudioViewContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reached from a denied camera or audio permission and from engine errors 1002 and 1003.
     */
    private void showCameraConfig(){
        try{
            if (cameraConfigViewContainer != null) {
                cameraConfigViewContainer.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception ex){
            AgoraAppConst.dispatchStatusEventAsync("showCameraConfigError", ex.toString());
        }
    }

    private void hideCameraConfig() {
        try{
            if (cameraConfigViewContainer != null) {
                cameraConfigViewContainer.setVisibility(View.INVISIBLE);
            }
        }
        catch(Exception ex){
            AgoraAppConst.dispatchStatusEventAsync("hideCameraConfigError", ex.toString());
        }
    }

    /**
     * Shows the alert panel only on API level 23 or higher and when the model name contains "MI".
     * On any other device this does nothing.
     */
    public void showAlertConfig(){
        try{
            int phoneVersionCode = Build.VERSION.SDK_INT;
            // Case-sensitive substring match on the model name; -1 means "MI" does not occur.
            int miModelIndex = Build.MODEL.indexOf("MI");
            // 仅 Android 6.0 以上的 MI 机型
            if (phoneVersionCode >= Build.VERSION_CODES.M && miModelIndex >= 0) {
                if (alertConfigViewContainer != null) {
                    alertConfigViewContainer.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(Exception ex){
            AgoraAppConst.dispatchStatusEventAsync("showAlertConfigError", ex.toString());
        }
    }

    public void hideAlertConfig(){
        try{
            if (alertConfigViewContainer != null) {
                alertConfigViewContainer.setVisibility(View.INVISIBLE);
            }
        }
        catch(Exception ex){
            AgoraAppConst.dispatchStatusEventAsync("hideAlertConfigError", ex.toString());
        }
    }

    /**
     * Switches to video: local preview on, local video and audio unmuted, remote video unmuted.
     * The channel is joined only while no remote user is counted.
     */
    public void didClickVideoButton() {
        AgoraAppConst.dispatchStatusEventAsync("didClickVideoButton", TAG);
        if (isShow){
            AgoraAppConst.mCallingType = 256;
            ensureLocalViewIsCreated();
            AgoraAppConst.getRtcEngine().enableVideo();
            AgoraAppConst.getRtcEngine().muteLocalVideoStream(false);
            AgoraAppConst.getRtcEngine().muteLocalAudioStream(false);
            AgoraAppConst.getRtcEngine().muteAllRemoteVideoStreams(false);
            // With a user already counted, the existing channel is kept and only the media state
            // changes.
            if (AgoraAppConst.totalUserCount == 0) {
                setupChannel();
            }
            // The layout and remote view update run 500 ms later on the UI thread, not inside this
            // call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRemoteUserViews(256);
                }
            }, 500);
            AgoraAppConst.dispatchStatusEventAsync("AgoraAppConst.totalUserCount", String.valueOf(AgoraAppConst.totalUserCount));
        }
    }

    /**
     * Switches to audio: local preview removed, video disabled, local video and all remote video
     * muted. Local audio mute state is not touched here.
     */
    public void didClickAudioButton() {
        AgoraAppConst.dispatchStatusEventAsync("didClickAudioButton", TAG);
        if (isShow){
            AgoraAppConst.mCallingType = 257;
            // The local view is dropped before video is disabled. A later switch back therefore
            // recreates it through ensureLocalViewIsCreated.
            disposeLocalView();
            AgoraAppConst.getRtcEngine().disableVideo();
            AgoraAppConst.getRtcEngine().muteLocalVideoStream(true);
            AgoraAppConst.getRtcEngine().muteAllRemoteVideoStreams(true);
            if (AgoraAppConst.totalUserCount == 0) {
                setupChannel();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRemoteUserViews(257);
                }
            }, 500);
            AgoraAppConst.dispatchStatusEventAsync("AgoraAppConst.totalUserCount", String.valueOf(AgoraAppConst.totalUserCount));
        }
    }

    /**
     * Stops the timer, detaches from engine events and finishes. It then leaves the channel
     * through onBackPressed, which also clears the keep-screen-on flag.
     */
    public void didClickHungUpButton() {
        if (isShow){
            if (globalTimer != null) {
                globalTimer.cancel();
                globalTimer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            try{
                // With the handler cleared first, finish is called here directly instead of
                // waiting for onLeaveChannel.
                AgoraAppConst.setEngineEventHandlerActivity(null);
                finish();
            }
            catch(Exception ex){
                AgoraAppConst.dispatchStatusEventAsync("didClickHungUpButton", ex.toString());
            }
            // Runs even when finish threw, so the channel is always left once hang up is accepted.
            onBackPressed();
            AgoraAppConst.dispatchStatusEventAsync("didClickHungUpButton", TAG);
        }
    }

    /**
     * Both panels are hidden before the screen is replaced by the floating box.
     */
    public void didClickSmallViewButton() {
        if (isShow){
            hideCameraConfig();
            hideAlertConfig();
            smallView();
            AgoraAppConst.dispatchStatusEventAsync("didClickSmallViewButton", TAG);
        }
    }

    /**
     * Only reports; it is not gated by isShow.
     */
    public void didClickFullViewButton() {
        AgoraAppConst.dispatchStatusEventAsync("didClickFullViewButton", TAG);
    }

    /**
     * Flips the engine camera; it is reached from the switch camera button through
     * onUserInteraction.
     */
    public void didClickSwitchCameraButton() {
        if (isShow){
            AgoraAppConst.getRtcEngine().switchCamera();
            AgoraAppConst.dispatchStatusEventAsync("didClickSwitchCameraButton", TAG);
        }
    }

    /**
     * This handler and the unlock handler below only report an event, and only while isShow is
     * true.
     */
    public void didClickLockControlButton() {
        if (isShow){
            AgoraAppConst.dispatchStatusEventAsync("didClickLockControlButton", TAG);
        }
    }

    public void didClickUnlockControlButton() {
        if (isShow){
            AgoraAppConst.dispatchStatusEventAsync("didClickUnlockControlButton", TAG);
        }
    }

    /**
     * Called from onJoinChannelSuccess; reports the uid and name only while isShow is true.
     */
    public void didJoinChannel() {
        if (isShow){
            AgoraAppConst.dispatchStatusEventAsync("joinChannel", AgoraAppConst.optionalUid + ":" + AgoraAppConst.optionalName);
        }
    }

}
