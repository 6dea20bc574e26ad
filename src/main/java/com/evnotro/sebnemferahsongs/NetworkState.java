package com.evnotro.sebnemferahsongs;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks through the application's ConnectivityManager (callers pass no Context).
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Whether files may be fetched now: whenever a network is connected.
    public static boolean isAllowed() {
        return isConnected();
    }
}
