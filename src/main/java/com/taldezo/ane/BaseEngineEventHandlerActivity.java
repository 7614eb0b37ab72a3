/*
 * Gives every engine callback an empty default, so a screen that extends this activity overrides
 * only the events it uses; getViewClickListener routes each click to the overridable
 * onUserInteraction.
 */
package com.taldezo.ane;

import android.app.Activity;
import android.view.View;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * An activity that MessageHandler hands the engine's events to.
 */
public class BaseEngineEventHandlerActivity extends Activity {

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserOffline(int uid) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {
    }

    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }

    public void onError(int err) {
    }

    public void onUserInteraction(View view) {
    }

    /** Hands each clicked view to onUserInteraction(View). */
    public View.OnClickListener getViewClickListener() {
        // A new listener is built on each call, and because it calls the overridable method, a
        // subclass's override receives the click.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserInteraction(v);
            }
        };
    }
}
