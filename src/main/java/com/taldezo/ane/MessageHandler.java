/*
 * Receives the RTC engine's callbacks and forwards each one to the attached
 * BaseEngineEventHandlerActivity, if there is one. Joins, offlines, channel success and stats also
 * go to CallFloatBoxView's static hooks. Join and offline events also update the shared
 * AgoraAppConst.totalUserCount, so the count follows the engine even when no activity is attached.
 * initEngineFun creates the instance and passes it to RtcEngine.create, and activities attach
 * through setActivity.
 */
package com.taldezo.ane;

import android.util.Log;

import io.agora.rtc.IRtcEngineEventHandler;

public class MessageHandler extends IRtcEngineEventHandler {

    private final static String TAG = MessageHandler.class.getSimpleName();

    /**
     * Null until setActivity is called, and every callback checks for null, so events that arrive
     * with no activity attached reach only the static counter and CallFloatBoxView.
     */
    private BaseEngineEventHandlerActivity mHandlerActivity;

    /* Event */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        BaseEngineEventHandlerActivity activity = getActivity();
        if (activity != null)
            activity.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        // Incremented before forwarding, so the activity and the float box already see the new
        // count; startVideoCallFun resets it to zero for each call.
        AgoraAppConst.totalUserCount++;
        BaseEngineEventHandlerActivity activity = getActivity();
        if (activity != null)
            activity.onUserJoined(uid, elapsed);
        CallFloatBoxView.onUserJoined(uid, elapsed);

    }


    @Override
    public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
        super.onJoinChannelSuccess(channel, uid, elapsed);
        BaseEngineEventHandlerActivity activity = getActivity();
        if (activity != null)
            activity.onJoinChannelSuccess(channel, uid, elapsed);
        CallFloatBoxView.onJoinChannelSuccess(channel, uid, elapsed);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        // Mirrors the increment in onUserJoined; the reason code goes to CallFloatBoxView but not
        // to the activity.
        AgoraAppConst.totalUserCount--;
        BaseEngineEventHandlerActivity activity = getActivity();
        if (activity != null)
            activity.onUserOffline(uid);
        CallFloatBoxView.onUserOffline(uid, reason);
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        BaseEngineEventHandlerActivity activity = getActivity();
        // Sent to the runtime whether or not an activity is attached.
        AgoraAppConst.dispatchStatusEventAsync("onUserMuteVideo", String.valueOf(uid));
        if (activity != null) {
            activity.onUserMuteVideo(uid, muted);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        BaseEngineEventHandlerActivity activity = getActivity();
        if (activity != null)
            activity.onUpdateSessionStats(stats);
        CallFloatBoxView.onUpdateSessionStats(stats);
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        BaseEngineEventHandlerActivity activity = getActivity();
        Log.d(TAG, "onLeaveChannel:stats:" + stats.toString());
        if (activity != null)
            activity.onLeaveChannel(stats);
    }

    @Override
    public void onError(final int err) {
        BaseEngineEventHandlerActivity activity = getActivity();
        if (activity != null)
            activity.onError(err);
    }


    /* Initialize */
    public void setActivity(BaseEngineEventHandlerActivity activity) {
        mHandlerActivity = activity;
    }

    public BaseEngineEventHandlerActivity getActivity() {
        return mHandlerActivity;
    }
}
