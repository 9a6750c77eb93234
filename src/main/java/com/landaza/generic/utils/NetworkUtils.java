/*
 * Answers whether the device has a connected active network, read from the platform
 * ConnectivityManager; the private constructor keeps the class static-only.
 */
package com.landaza.generic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true when the device's active network is connected
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is none, which counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
