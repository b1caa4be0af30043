package com.mivorio.dev396765.app392115;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from the connectivity service.
 */
final class NetworkState {

    // the application context, set when the cache service starts
    static Context context;

    private NetworkState() {}

    static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    // true when a network is up
    static boolean isConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // true when the active network is Wi-Fi
    static boolean isWifi() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
