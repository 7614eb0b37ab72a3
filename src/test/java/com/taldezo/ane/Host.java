package com.taldezo.ane;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Map;

/**
 * Does the AIR runtime's part: loads the extension, hands its context the host Activity and calls
 * the context's functions by name.
 */
class Host {
    final FREContext context;
    final Map<String, FREFunction> functions;

    Host(Activity activity) {
        context = new AgoraANEExtension().createContext("");
        context.setActivity(activity);
        functions = context.getFunctions();
    }

    void call(String name, Object... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = new FREObject(args[i]);
        }
        functions.get(name).call(context, objects);
    }
}
