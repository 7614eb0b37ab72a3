/*
 * Reads the key from the first argument into AgoraAppConst, creates the MessageHandler and
 * RtcEngine once per instance of this function, publishes both in AgoraAppConst and reports
 * "initEngineFun". Repeat calls overwrite mVendorKey and the stored context but reuse the existing
 * engine, which keeps the key it was created with.
 */
package com.taldezo.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.taldezo.ane.util.NetworkConnectivityUtils;

import io.agora.rtc.RtcEngine;

public class initEngineFun implements FREFunction {
    /**
     * Cached per function instance; a second initEngineFun object would create another engine and
     * overwrite AgoraAppConst.rtcEngine.
     */
    private RtcEngine rtcEngine;
    private MessageHandler messageHandler;

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        AgoraAppConst.context = context;
        // On a conversion failure the trace is printed and nothing is created or reported. An
        // empty args array throws out of call instead.
        try {
            AgoraAppConst.mVendorKey = args[0].getAsString();
        } catch (FRETypeMismatchException e) {
            e.printStackTrace();
            return null;
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
            return null;
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            return null;
        }

        if (messageHandler == null) {
            messageHandler = new MessageHandler();
            AgoraAppConst.messageHandler = messageHandler;
        }

        if (rtcEngine == null) {
            // The handler is created first because the engine delivers all of its callbacks to it.
            rtcEngine = RtcEngine.create(context.getActivity(), AgoraAppConst.mVendorKey, messageHandler);

            AgoraAppConst.rtcEngine = rtcEngine;
        }

        AgoraAppConst.dispatchStatusEventAsync("initEngineFun", "");
        // The results of these three checks are discarded.
        NetworkConnectivityUtils.isConnectedToMobile(context.getActivity());
        NetworkConnectivityUtils.isConnectedToNetwork(context.getActivity());
        NetworkConnectivityUtils.isConnectedToWifi(context.getActivity());
        return null;
    }
}
