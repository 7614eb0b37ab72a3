// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre), which the AIR runtime provides
// on a device. The host hands the context its Activity; each status event is printed and kept for
// the host to read.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
    private Activity activity;
    /** Every status event sent so far, as "code: level". */
    public final List<String> statusEvents = new ArrayList<>();

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        String event = code + ": " + level;
        System.out.println(event);
        statusEvents.add(event);
    }
}
