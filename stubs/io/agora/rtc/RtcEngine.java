// Stand-in for the real-time call SDK's engine (io.agora.rtc), which needs a camera, a renderer and
// a call service. It keeps the state that the calls set; joining and leaving are reported to the
// handler it was created with. Remote users' events come from the call service: a run plays them by
// calling that handler.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

/**
 * Each int-returning call records its effect in a public field and returns 0; only joining and
 * leaving call the handler.
 */
public class RtcEngine {
    public final String appId;
    public final IRtcEngineEventHandler handler;
    public String channel;
    public int uid;
    public boolean videoEnabled;
    public boolean localVideoMuted;
    public boolean localAudioMuted;
    public boolean allRemoteVideoMuted;
    public boolean speakerphoneEnabled;
    public int speakerphoneVolume;
    public int videoProfile;
    public boolean frontCamera = true;
    public VideoCanvas localCanvas;
    public VideoCanvas remoteCanvas;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(appId, handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Reports success at once on the calling thread with the given uid; the real SDK reports it
     * later and assigns a uid for 0.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        channel = channelName;
        uid = optionalUid;
        handler.onJoinChannelSuccess(channelName, optionalUid, 0);
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = profile;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        remoteCanvas = remote;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        allRemoteVideoMuted = muted;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphoneEnabled;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
        return 0;
    }

    public int setSpeakerphoneVolume(int volume) {
        speakerphoneVolume = volume;
        return 0;
    }
}
