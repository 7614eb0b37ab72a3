/*
 * Checks the extension's entry points through Host, with a fresh host Activity per test. The tests
 * cover which function names it registers, how initEngine stores the key, context and engine, and
 * how startVideoCall answers when called from this app. They also check that disposeEngine reports
 * itself, reading the status events in order.
 */
package com.taldezo.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {
    private Activity activity;
    private Host host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new Host(activity);
    }

    @Test
    public void loadRegistersTheFunctions() {
        // The names are compared as sets, because a HashMap keeps no order.
        assertEquals(new HashSet<>(Arrays.asList("initEngine", "startVideoCall", "disposeEngine")),
                host.functions.keySet());
    }

    @Test
    public void initEngineKeepsKeyAndCreatesEngine() {
        host.call("initEngine", "key-1");

        assertEquals("key-1", AgoraAppConst.mVendorKey);
        assertSame(host.context, AgoraAppConst.context);
        assertEquals("key-1", AgoraAppConst.getRtcEngine().appId);
        assertSame(AgoraAppConst.messageHandler, AgoraAppConst.getRtcEngine().handler);
        // initEngine sends exactly one event, with an empty level.
        assertEquals(Arrays.asList("initEngineFun: "), host.context.statusEvents);

        // A non-string argument leaves the stored key unchanged.
        host.call("initEngine", 7);
        assertEquals("key-1", AgoraAppConst.mVendorKey);
    }

    @Test
    public void startVideoCallFromThisAppAnswersKey() {
        host.call("initEngine", "key-1");
        host.call("startVideoCall", "room", "42", "Ann", false);

        // Index 0 holds initEngine's event, so the answer is the second and last event, and no
        // screen is started.
        assertEquals("key: com.taldezo", host.context.statusEvents.get(1));
        assertEquals(2, host.context.statusEvents.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void disposeEngineReports() {
        host.call("initEngine", "key-1");
        host.call("disposeEngine");

        assertEquals("disposeEngineFun: ", host.context.statusEvents.get(1));
    }
}
