package com.taldezo.ane;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start, not a test: an AIR host under Robolectric that calls initEngine, startVideoCall
 * and disposeEngine with the values given on the command line; the context prints every status
 * event. Run: mvn test -Dtest=HostExample -Dkey=K -Dchannel=C -Duid=U -Dname=N -Daudience=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Host host = new Host(Robolectric.buildActivity(Activity.class).setup().get());
        host.call("initEngine", System.getProperty("key"));
        host.call("startVideoCall", System.getProperty("channel"), System.getProperty("uid"),
                System.getProperty("name"), Boolean.parseBoolean(System.getProperty("audience")));
        host.call("disposeEngine");
    }
}
