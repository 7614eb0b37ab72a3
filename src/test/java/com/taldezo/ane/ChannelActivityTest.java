/*
 * Robolectric checks of the call screen across its life: joining, engine events, stats notices,
 * errors, buttons, permissions, minimizing and closing. setUp loads the extension through Host,
 * calls initEngine and seeds the channel, uid and name statics. open builds the screen's Intent
 * and runs it through the Robolectric lifecycle, and events and engine hold what each check reads.
 * The screen delays some view changes and lets a click through only after a timer tick, so tests
 * call after500ms or nextTick before they look or click.
 */
package com.taldezo.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.taldezo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * The call screen opens only past startVideoCall's licence check, which stays closed; so each test
 * calls initEngine through the extension, sets what startVideoCall sets and starts the screen with
 * the Intent that it builds.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {
    private Activity hostActivity;
    private List<String> events;
    private RtcEngine engine;

    @Before
    public void setUp() {
        hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host(hostActivity);
        host.call("initEngine", "key-1");
        AgoraAppConst.totalUserCount = 0;
        AgoraAppConst.mChannelID = "room";
        AgoraAppConst.optionalUid = "42";
        AgoraAppConst.optionalName = "Ann";
        events = host.context.statusEvents;
        // Captured after initEngine, since that call creates the engine.
        engine = AgoraAppConst.getRtcEngine();
    }

    @After
    public void tearDown() {
        CallFloatBoxView.hideFloatBox();
    }

    private ChannelActivity open(boolean toFull) {
        // 256 is a video call.
        return open(256, toFull);
    }

    private ChannelActivity open(int callingType, boolean toFull) {
        Intent intent = new Intent(hostActivity, ChannelActivity.class);
        // The keys are given as string literals, while the floating-box test reads them through
        // ChannelActivity's constants.
        intent.putExtra("EXTRA_CALLING_TYPE", callingType);
        intent.putExtra("EXTRA_VENDOR_KEY", AgoraAppConst.mVendorKey);
        intent.putExtra("EXTRA_CHANNEL_ID", AgoraAppConst.mChannelID);
        if (toFull) {
            intent.putExtra(ChannelActivity.TO_FULL, "intent");
        }
        // setup runs create, start and resume, so the join, the permission request and the first
        // layout all happen before this returns.
        return Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
    }

    /** Waits for the screen's timer tick, which lets the next click through. */
    private static void nextTick() throws InterruptedException {
        // Sleeps 1.6 s in real time and then runs whatever the main looper has queued, so a tick
        // posted during the sleep takes effect before the next click.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void after500ms() {
        // Advances the main looper's clock by 500 ms and runs the tasks due by then, which applies
        // the screen's delayed visibility changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static ViewGroup group(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String notice(Activity activity) {
        TextView notification = activity.findViewById(R.id.app_notification);
        // Returns null when the notice is hidden, so assertEquals(null, notice(...)) means no
        // notice is shown.
        return notification.getVisibility() == View.VISIBLE ? notification.getText().toString() : null;
    }

    @Test
    public void opensFullScreenJoinsAndTurnsOnTheSpeaker() {
        ChannelActivity activity = open(false);

        // The flag bit is masked out of the window attributes, because other flags may be set as
        // well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View local = group(activity, R.id.my_local_view).getChildAt(0);
        assertTrue(local instanceof SurfaceView);
        assertSame(local, engine.localCanvas.view);
        assertEquals("room", engine.channel);
        assertEquals(42, engine.uid);
        assertTrue(events.contains("onJoinChannelSuccess: room:42:0"));
        assertTrue(events.contains("joinChannel: 42:Ann"));
        // The speakerphone is on after opening without any click.
        assertTrue(engine.isSpeakerphoneEnabled());
        // The screen registers itself with the message handler, so engine callbacks reach it.
        assertSame(activity, AgoraAppConst.messageHandler.getActivity());
        assertEquals(null, notice(activity));
    }

    @Test
    public void opensAnAudioCallWithoutVideo() {
        ChannelActivity activity = open(257, false);
        // The audio layout is shown only after the screen's delay, so the clock is advanced before
        // checking it.
        after500ms();

        assertEquals(257, AgoraAppConst.mCallingType);
        assertFalse(engine.videoEnabled);
        assertTrue(engine.localVideoMuted && engine.allRemoteVideoMuted);
        assertEquals(0, group(activity, R.id.my_local_view).getChildCount());
        // The audio layout is visible while the local video container stays empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.other_user_audio_view).getVisibility());
        assertEquals("room", engine.channel);
    }

    @Test
    public void opensOfflineWithTheNetworkNotice() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the screen open in its offline state.
        shadowOf(manager).setActiveNetworkInfo(null);

        ChannelActivity activity = open(false);

        assertTrue(events.contains("AgoraRtcErrorCode: 104"));
        // The screen's network_error text is both reported and shown as the notice.
        assertEquals(ChannelActivity.network_error, notice(activity));
        assertTrue(notice(activity).startsWith("Unable to connect."));
    }

    @Test
    public void remoteUserJoinsShowsVideoMutesAndLeaves() {
        ChannelActivity activity = open(false);
        IRtcEngineEventHandler handler = engine.handler;

        // Starting from 0, the count becomes 1, which the event shows as "7:1".
        handler.onUserJoined(7, 0);
        assertEquals(1, AgoraAppConst.totalUserCount);
        assertTrue(events.contains("didJoinedOfUid: 7:1"));

        // The first frame from uid 7 builds the remote view; the size arguments are not checked
        // here.
        handler.onFirstRemoteVideoDecoded(7, 640, 480, 0);
        ViewGroup remote = group(activity, R.id.other_user_local_view);
        assertEquals(1, remote.getChildCount());
        // The remote view takes the uid as its view id, and the same view is the engine's remote
        // canvas.
        assertEquals(7, remote.getChildAt(0).getId());
        assertSame(remote.getChildAt(0), engine.remoteCanvas.view);
        assertEquals(7, engine.remoteCanvas.uid);

        handler.onUserMuteVideo(7, true);
        assertTrue(events.contains("onUserMuteVideo: 7"));

        // Going offline clears the count, the stored first-frame uid and the remote container.
        handler.onUserOffline(7, 0);
        assertEquals(0, AgoraAppConst.totalUserCount);
        assertEquals(0, AgoraAppConst._uid);
        assertEquals(0, remote.getChildCount());
    }

    @Test
    public void statsShowTheRateAndTheNotice() {
        ChannelActivity activity = open(false);
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();

        stats.txBytes = 20480;
        stats.rxBytes = 10240;
        stats.totalDuration = 2;
        // The rate appears both on screen and as a reportRtcStats event, with the same "10KB/s"
        // text.
        engine.handler.onRtcStats(stats);
        assertEquals("10KB/s", ((TextView) activity.findViewById(R.id.stat_bytes)).getText().toString());
        assertTrue(events.contains("reportRtcStats: 10KB/s"));
        // With no other user, the notice is room_prepare at 2 s and network_error at 3 s.
        assertEquals(ChannelActivity.room_prepare, notice(activity));

        stats.totalDuration = 3;
        engine.handler.onRtcStats(stats);
        assertEquals(ChannelActivity.network_error, notice(activity));

        // Once a user has joined, the next report hides the notice.
        engine.handler.onUserJoined(7, 0);
        stats.txBytes = 40960;
        stats.totalDuration = 4;
        engine.handler.onRtcStats(stats);
        assertEquals(null, notice(activity));
    }

    @Test
    public void errorsShowTheirNoticeOrTheCameraPanel() throws InterruptedException {
        ChannelActivity activity = open(false);
        View cameraPanel = activity.findViewById(R.id.camera_config_view);

        engine.handler.onError(104);
        // The event's code is "AgoraRtcErrorCode" and its level is "104error", joined as "code:
        // level".
        assertTrue(events.contains("AgoraRtcErrorCode: 104error"));
        assertEquals(ChannelActivity.network_error, notice(activity));

        // Each of these errors opens the camera panel, and it closes only after a tick.
        for (int err : new int[]{1002, 1003}) {
            engine.handler.onError(err);
            assertEquals(View.VISIBLE, cameraPanel.getVisibility());
            // Without the tick, the close click would be dropped and the panel would stay open.
            nextTick();
            activity.findViewById(R.id.btnCloseCameraConfig).performClick();
            assertEquals(View.INVISIBLE, cameraPanel.getVisibility());
        }
    }

    @Test
    public void buttonsSwitchModesCameraPanelsAndHangUp() throws InterruptedException {
        ChannelActivity activity = open(false);
        View audioLayout = activity.findViewById(R.id.other_user_audio_view);

        // a click before the first timer tick is dropped
        activity.findViewById(R.id.btnAudioCall).performClick();
        assertFalse(events.contains("didClickAudioButton: ChannelActivity"));
        // Lets the delayed work from opening finish before the next tick.
        after500ms();

        nextTick();
        activity.findViewById(R.id.btnAudioCall).performClick();
        // The audio button switches the type to 257, turns video off, mutes remote video and
        // empties the local container.
        assertEquals(257, AgoraAppConst.mCallingType);
        assertFalse(engine.videoEnabled);
        assertTrue(engine.allRemoteVideoMuted);
        assertEquals(0, group(activity, R.id.my_local_view).getChildCount());
        // The audio layout stays invisible right after the click and appears 500 ms later,
        // together with the group that holds the video button.
        assertEquals(View.INVISIBLE, audioLayout.getVisibility());
        after500ms();
        assertEquals(View.VISIBLE, audioLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoCallGrup).getVisibility());

        nextTick();
        // The video button reverses the audio switch, and the local canvas view is put back into
        // the local container.
        activity.findViewById(R.id.btnVideoCall).performClick();
        assertEquals(256, AgoraAppConst.mCallingType);
        assertTrue(engine.videoEnabled);
        assertFalse(engine.allRemoteVideoMuted);
        assertSame(group(activity, R.id.my_local_view).getChildAt(0), engine.localCanvas.view);
        after500ms();
        assertEquals(View.INVISIBLE, audioLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioCallGrup).getVisibility());

        nextTick();
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        assertFalse(engine.frontCamera);

        // The device model is set before showAlertConfig is called directly, without a button.
        ShadowBuild.setModel("MI 9");
        activity.showAlertConfig();
        View alertPanel = activity.findViewById(R.id.alert_config_view);
        assertEquals(View.VISIBLE, alertPanel.getVisibility());
        nextTick();
        activity.findViewById(R.id.btnCloseAlertConfig).performClick();
        assertEquals(View.INVISIBLE, alertPanel.getVisibility());

        nextTick();
        // Hanging up leaves the channel, finishes the screen and clears the message handler's
        // activity.
        activity.findViewById(R.id.btnHungUp).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, engine.channel);
        assertEquals(null, AgoraAppConst.messageHandler.getActivity());
    }

    @Test
    public void backLeavesThenFinishesOnTheLeaveEvent() {
        ChannelActivity activity = open(false);

        // Back leaves the channel, and by the time the call returns the screen is already
        // finishing.
        activity.onBackPressed();

        assertEquals(null, engine.channel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void minimizeShowsTheFloatingBoxAndFinishes() throws InterruptedException {
        ChannelActivity activity = open(false);
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);

        nextTick();
        // Minimizing adds a floating box, sends "smallView: smallView", finishes the screen and
        // detaches it from the message handler.
        activity.findViewById(R.id.btnToSmall).performClick();

        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .anyMatch(view -> view.findViewById(R.id.btnToFull) != null));
        assertTrue(events.contains("smallView: smallView"));
        assertTrue(activity.isFinishing());
        assertEquals(null, AgoraAppConst.messageHandler.getActivity());
    }

    @Test
    public void permissionsAreRequestedAndTheirResultsSetTheFlags() {
        ChannelActivity activity = open(false);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET, Manifest.permission.SYSTEM_ALERT_WINDOW};
        // Opening the screen requests all four permissions, in this order, under
        // CAMERA_JAVA_REQUEST_CODE.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ChannelActivity.CAMERA_JAVA_REQUEST_CODE, request.requestCode);
        assertEquals(List.of(permissions), List.of(request.requestedPermissions));
        View cameraPanel = activity.findViewById(R.id.camera_config_view);

        int granted = PackageManager.PERMISSION_GRANTED;
        // Each result sets the matching AgoraAppConst flag; with every permission granted, the
        // camera panel stays hidden.
        activity.onRequestPermissionsResult(ChannelActivity.CAMERA_JAVA_REQUEST_CODE, permissions,
                new int[]{granted, granted, granted, granted});
        assertTrue(AgoraAppConst.isOpenCamera && AgoraAppConst.isOpenAudio
                && AgoraAppConst.isINTERNET && AgoraAppConst.isAlertWindow);
        assertEquals(View.INVISIBLE, cameraPanel.getVisibility());

        int denied = PackageManager.PERMISSION_DENIED;
        // With the camera granted and the other three denied, the panel is shown.
        activity.onRequestPermissionsResult(ChannelActivity.CAMERA_JAVA_REQUEST_CODE, permissions,
                new int[]{granted, denied, denied, denied});
        assertTrue(AgoraAppConst.isOpenCamera);
        assertFalse(AgoraAppConst.isOpenAudio || AgoraAppConst.isINTERNET || AgoraAppConst.isAlertWindow);
        assertEquals(View.VISIBLE, cameraPanel.getVisibility());
    }

    @Test
    public void reopeningToFullRebuildsTheRemoteView() {
        // The stored first-frame uid is what the screen rebuilds from when it is opened with
        // TO_FULL.
        AgoraAppConst._uid = 9;

        ChannelActivity activity = open(true);
        after500ms();

        ViewGroup remote = group(activity, R.id.other_user_local_view);
        assertEquals(9, remote.getChildAt(0).getId());
        assertSame(remote.getChildAt(0), engine.remoteCanvas.view);
        assertEquals(9, engine.remoteCanvas.uid);
        // The rebuild is also reported with the uid as its level.
        assertTrue(events.contains("updateRemoteUserViews: 9"));
    }

    @Test
    public void humanReadableByteCountPicksTheUnit() {
        // A US locale fixes the decimal separator as a dot.
        Locale.setDefault(Locale.US);
        assertEquals("999 B", ChannelActivity.humanReadableByteCount(999, true));
        // With SI units the base is 1000, so 1500 gives 1.5 kB; with binary units it is 1024, so
        // 1536 gives 1.5 KiB; and 999 stays under the base, so it prints as bytes.
        assertEquals("1.5 kB", ChannelActivity.humanReadableByteCount(1500, true));
        assertEquals("1.5 KiB", ChannelActivity.humanReadableByteCount(1536, false));
    }
}
