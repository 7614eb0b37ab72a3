/*
 * Answers connectivity questions from the active network only: each check asks the
 * ConnectivityManager for it and counts a null result, as when no network is up, as not connected.
 */
package com.taldezo.ane.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the connectivity manager's active network.
 */
public class NetworkConnectivityUtils {

    public static boolean isConnectedToNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        return isConnectedTo(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedToMobile(Context context) {
        return isConnectedTo(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnectedTo(Context context, int type) {
        NetworkInfo info = getActiveNetwork(context);
        // The type test makes a connected active network of another type return false, for example
        // mobile data when Wi-Fi is asked for.
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
