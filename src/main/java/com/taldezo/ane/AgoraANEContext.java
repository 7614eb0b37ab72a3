/*
 * Gives the AIR runtime the extension's functions by name: initEngine, startVideoCall and
 * disposeEngine each map to a new function object on every getFunctions call, and dispose has
 * nothing to release.
 */
package com.taldezo.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class AgoraANEContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("initEngine", new initEngineFun());
        functions.put("startVideoCall", new startVideoCallFun());
        functions.put("disposeEngine", new disposeEngineFun());
        return functions;
    }

    @Override
    public void dispose() {

    }

}
