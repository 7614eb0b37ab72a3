/*
 * Launches ChannelActivity for a video call after two checks. The host package name must contain a
 * string built at run time from AgoraAppConst.h and packageSuffix; otherwise a "key" event
 * carrying the package name is sent. A readable host versionCode outside the allowed range ends
 * the call with no event. The call arguments are stored in shared AgoraAppConst fields, which the
 * intent reads.
 */
package com.taldezo.ane;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.Random;

public class startVideoCallFun implements FREFunction {
    /**
     * Holds backslash-u escape text rather than the characters themselves;
     * AgoraAppConst.unicodeToString converts it at run time.
     */
    private String packageSuffix = "\\u0064\\u0065\\u006d\\u006f\\u002e\\u0065\\u0078\\u0061\\u006d\\u0070\\u006c\\u0065";

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        if (context.getActivity().getApplication().getPackageName().indexOf(AgoraAppConst.unicodeToString(AgoraAppConst.h + packageSuffix)) < 0) {
            AgoraAppConst.dispatchStatusEventAsync("key", context.getActivity().getApplication().getPackageName());
        } else {
            AgoraAppConst.totalUserCount = 0;
            // A fallback uid, kept only if reading args[1] never succeeds. Math.max keeps the
            // bound at least 1 because nextInt rejects bounds below 1; for example, a clock value
            // that casts to -5 gives a uid from 0 to 4.
            AgoraAppConst.optionalUid = String.valueOf(new Random().nextInt(Math.max(1, Math.abs((int) System.currentTimeMillis()))));

            // A conversion failure is only printed, leaving earlier fields set and later ones
            // holding their previous values. Fewer than four args throws out of call uncaught.
            try {
                AgoraAppConst.dispatchStatusEventAsync("startVideoCallFun", String.valueOf(args.length));
                AgoraAppConst.mChannelID = args[0].getAsString();
                AgoraAppConst.optionalUid = args[1].getAsString();
                AgoraAppConst.optionalName = args[2].getAsString();
                AgoraAppConst.isAudience = args[3].getAsBool();
            } catch (FRETypeMismatchException e) {
                e.printStackTrace();
            } catch (FREInvalidObjectException e) {
                e.printStackTrace();
            } catch (FREWrongThreadException e) {
                e.printStackTrace();
            }
            try {
                final PackageInfo info = context.getActivity().getPackageManager().
                        getPackageInfo(context.getActivity().getApplication().getPackageName(), 0);
                int versionCode = info.versionCode;
                // only host app versions within this range may start a call
                if (versionCode > 4008000 || versionCode < 4006000) {
                    return null;
                }
            } catch (Exception e) {
                AgoraAppConst.dispatchStatusEventAsync("getPackageManager", e.toString());
            }

            Intent intent = new Intent(context.getActivity(), ChannelActivity.class);
            intent.putExtra("EXTRA_CALLING_TYPE", 256);
            intent.putExtra("EXTRA_VENDOR_KEY", AgoraAppConst.mVendorKey);
            intent.putExtra("EXTRA_CHANNEL_ID", AgoraAppConst.mChannelID);
            context.getActivity().startActivity(intent);
        }

        return null;
    }

}
