/*
 * Only reports a "disposeEngineFun" status event; the engine and handler stored in AgoraAppConst
 * are left in place.
 */
package com.taldezo.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class disposeEngineFun implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        AgoraAppConst.dispatchStatusEventAsync("disposeEngineFun", "");
        return null;
    }

}
