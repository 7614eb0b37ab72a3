/*
 * Robolectric checks of the floating call box, driven through its static methods. setUp loads the
 * extension through Host, calls initEngine and seeds the AgoraAppConst statics that the box reads.
 * Each check then inspects three things: the views held by the shadow window manager, the engine's
 * recorded state, and the context's list of status events. Every test must hide the box again so
 * that a shown box does not carry into the next test.
 */
package com.taldezo.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.taldezo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

@RunWith(RobolectricTestRunner.class)
public class CallFloatBoxViewTest {
    private Application app;
    private List<String> events;
    private RtcEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric builds the host Activity and runs it through setup, and Host hands it to the
        // context before any function is called.
        Host host = new Host(Robolectric.buildActivity(Activity.class).setup().get());
        // initEngine creates the engine and sets AgoraAppConst.context, so it must run before
        // getRtcEngine is read below.
        host.call("initEngine", "key-1");
        // AgoraAppConst fields are static and outlive a test, so each value the box relies on is
        // set here: for example, a count of 0 makes the first join report 1.
        AgoraAppConst.totalUserCount = 0;
        AgoraAppConst.mChannelID = "room";
        AgoraAppConst.optionalUid = "42";
        AgoraAppConst.optionalName = "Ann";
        AgoraAppConst.mCallingType = 256;
        // The last first-frame uid, which the box replays as its remote video; the replay check
        // expects 7.
        AgoraAppConst._uid = 7;
        events = host.context.statusEvents;
        engine = AgoraAppConst.getRtcEngine();
    }

    @After
    public void tearDown() {
        // Removes any box a test left in the window manager, including after a failed assertion.
        CallFloatBoxView.hideFloatBox();
    }

    /** The floating boxes that the window manager holds. */
    private List<View> boxes() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> boxes = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Only a box layout holds btnToFull, so every other window the manager holds is
            // skipped.
            if (view.findViewById(R.id.btnToFull) != null) {
                boxes.add(view);
            }
        }
        return boxes;
    }

    private static void touch(View view, int action, float x, float y) {
        // The MotionEvent.obtain arguments are down time, event time, action, x, y and meta state,
        // and the event is dispatched straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void showFloatBoxReplaysTheLastRemoteVideoOnce() {
        CallFloatBoxView.showFloatBox(app, new Bundle(), 0);
        // A second show, with a different last argument, must not add a second window; the size
        // check below expects 1.
        CallFloatBoxView.showFloatBox(app, new Bundle(), 3);

        assertEquals(1, boxes().size());
        // The box is an overlay window above other apps rather than a view inside an Activity.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) boxes().get(0).getLayoutParams()).type);
        ViewGroup container = boxes().get(0).findViewById(R.id.user_local_view2);
        assertEquals(1, container.getChildCount());
        // The canvas view handed to the engine is the same object that sits in the container,
        // bound to the replayed uid 7.
        assertSame(container.getChildAt(0), engine.remoteCanvas.view);
        assertEquals(7, engine.remoteCanvas.uid);
        assertTrue(engine.videoEnabled);
    }

    @Test
    public void showFloatBoxInAnAudioCallTurnsVideoOffAndJoinsOffline() {
        AgoraAppConst.mCallingType = 257;
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity check reports not connected.
        shadowOf(manager).setActiveNetworkInfo(null);

        CallFloatBoxView.showFloatBox(app, new Bundle(), 0);

        // Being offline is reported as a status event, yet the box still goes on to join the
        // channel.
        assertTrue(events.contains("AgoraRtcErrorCode: 104"));
        assertFalse(engine.videoEnabled);
        assertTrue(engine.localVideoMuted && engine.allRemoteVideoMuted);
        assertEquals("room", engine.channel);
        // The string "42" from optionalUid reaches the engine as the number 42, and the join event
        // pairs it with the name as "42:Ann".
        assertEquals(42, engine.uid);
        assertTrue(events.contains("onJoinChannelSuccess: room:42:0"));
        assertTrue(events.contains("joinChannel: 42:Ann"));
        assertNull(engine.remoteCanvas);
    }

    @Test
    public void draggingMovesTheBoxByAThirdOfTheDistance() {
        CallFloatBoxView.showFloatBox(app, new Bundle(), 0);
        View box = boxes().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) box.getLayoutParams();
        int x = params.x;
        int y = params.y;

        // A press and release at the same point leaves x and y unchanged.
        touch(box, MotionEvent.ACTION_DOWN, 10, 10);
        touch(box, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(x, params.x);
        assertEquals(y, params.y);

        touch(box, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 30 px right and 60 px down shifts the box by 10 and 20, a third of each
        // distance.
        touch(box, MotionEvent.ACTION_MOVE, 40, 70);
        touch(box, MotionEvent.ACTION_UP, 40, 70);
        assertEquals(x + 10, params.x);
        assertEquals(y + 20, params.y);
    }

    @Test
    public void engineEventsBecomeStatusEventsOnlyWhileShown() {
        IRtcEngineEventHandler handler = engine.handler;
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        CallFloatBoxView.showFloatBox(app, new Bundle(), 0);

        // Only the last event is asserted, so this first report of all-zero stats just exercises
        // the handler.
        handler.onRtcStats(stats);
        stats.txBytes = 20480;
        stats.rxBytes = 20480;
        stats.totalDuration = 3;
        handler.onRtcStats(stats);
        assertEquals("reportRtcStats: 10KB/s", events.get(events.size() - 1));
        handler.onUserJoined(5, 0);
        // The event carries the uid and the count after the join; the count was 0, so it reads
        // "5:1", and "5:0" after the user goes offline.
        assertTrue(events.contains("didJoinedOfUid: 5:1"));
        handler.onUserOffline(5, 0);
        assertTrue(events.contains("didOfflineOfUid: 5:0"));
        handler.onJoinChannelSuccess("room", 42, 0);
        assertTrue(events.contains("onJoinChannelSuccess: room:42:0"));
        assertTrue(events.contains("joinChannel: 42:Ann"));

        // Once hidden, none of the four callbacks adds a status event, as the unchanged size
        // shows.
        CallFloatBoxView.hideFloatBox();
        int count = events.size();
        handler.onRtcStats(stats);
        handler.onUserJoined(5, 0);
        handler.onUserOffline(5, 0);
        handler.onJoinChannelSuccess("room", 42, 0);
        assertEquals(count, events.size());
    }

    @Test
    public void fullScreenButtonHidesTheBoxAndReopensTheCallScreen() {
        AgoraAppConst.mCallingType = 257;
        CallFloatBoxView.showFloatBox(app, new Bundle(), 0);

        // The click removes the box and starts ChannelActivity with TO_FULL set, the calling type
        // and the channel.
        boxes().get(0).findViewById(R.id.btnToFull).performClick();

        assertEquals(0, boxes().size());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("intent", intent.getStringExtra(ChannelActivity.TO_FULL));
        assertEquals(257, intent.getIntExtra(ChannelActivity.EXTRA_CALLING_TYPE, 0));
        assertEquals("room", intent.getStringExtra(ChannelActivity.EXTRA_CHANNEL_ID));
        // The activity is started from the Application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(events.contains("didClickFullViewButton: CallFloatBoxView"));
    }

    @Test
    public void publicControlsDriveTheEngineAndHangUpHides() {
        AgoraAppConst.mCallingType = 257;
        CallFloatBoxView.showFloatBox(app, new Bundle(), 0);

        // The audio button turns video off and mutes both the local and all remote video; the
        // video button undoes all three and leaves the local audio unmuted.
        CallFloatBoxView.didClickAudioButton();
        assertFalse(engine.videoEnabled);
        assertTrue(engine.localVideoMuted && engine.allRemoteVideoMuted);
        CallFloatBoxView.didClickVideoButton();
        assertTrue(engine.videoEnabled);
        assertFalse(engine.localVideoMuted || engine.localAudioMuted || engine.allRemoteVideoMuted);
        // The camera starts on the front, so one switch makes frontCamera false.
        CallFloatBoxView.didClickSwitchCameraButton();
        assertFalse(engine.frontCamera);
        CallFloatBoxView.didClickLockControlButton();
        CallFloatBoxView.didClickUnlockControlButton();
        CallFloatBoxView.didClickSmallViewButton();
        assertTrue(events.contains("didClickLockControlButton: CallFloatBoxView"));
        assertTrue(events.contains("didClickUnlockControlButton: CallFloatBoxView"));
        assertTrue(events.contains("didClickSmallViewButton: CallFloatBoxView"));

        assertEquals("room", engine.channel);
        // Hanging up leaves the channel, which clears the engine's channel, and removes the box.
        CallFloatBoxView.didClickHungUpButton();
        assertNull(engine.channel);
        assertEquals(0, boxes().size());
        assertTrue(events.contains("didClickHungUpButton: CallFloatBoxView"));

        CallFloatBoxView.showFloatBox(app, new Bundle(), 0);
        // Hiding a box that was shown again returns 0 and removes it.
        assertEquals(0, CallFloatBoxView.hideFloatBox());
        assertEquals(0, boxes().size());
    }
}
