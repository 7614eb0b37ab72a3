package com.taldezo.ane;

import android.app.Activity;

import com.adobe.fre.FREContext;

import io.agora.rtc.RtcEngine;

/**
 * State shared by the extension's functions, the call screen and the floating call box.
 */
public class AgoraAppConst {
    public static FREContext context;
    public static String mVendorKey;
    public static String mChannelID;
    public static String optionalUid;
    public static String optionalName;
    public static boolean isAudience;
    // 256: video call, 257: audio call
    public static int mCallingType;
    public static int totalUserCount;

    // last first-frame values, replayed by the call screen and the floating box
    public static int _uid;
    public static int _width;
    public static int _height;
    public static int _elapsed;

    public static boolean isOpenCamera;
    public static boolean isOpenAudio;
    public static boolean isINTERNET;
    public static boolean isAlertWindow;

    // video profile handed to setVideoProfile
    public static int resolution;

    public static Activity currentActivity;
    public static MessageHandler messageHandler;
    public static RtcEngine rtcEngine;

    public static String h = "";

    public static void dispatchStatusEventAsync(String code, String level) {
        context.dispatchStatusEventAsync(code, level);
    }

    public static RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    /** Creates the engine for vendorKey when there is none yet. */
    public static void setRtcEngine(String vendorKey) {
        if (rtcEngine == null) {
            rtcEngine = RtcEngine.create(context.getActivity(), vendorKey, messageHandler);
        }
    }

    public static void setEngineEventHandlerActivity(BaseEngineEventHandlerActivity activity) {
        messageHandler.setActivity(activity);
    }

    public static String unicodeToString(String str) {
        return str;
    }
}
