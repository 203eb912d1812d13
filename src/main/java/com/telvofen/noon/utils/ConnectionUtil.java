package com.telvofen.noon.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Utilities to help with checking connectivity
 */
public final class ConnectionUtil {

    /**
     * Do not instantiate this class.
     */
    private ConnectionUtil() {
    }

    /**
     * Check is there internet connection.
     *
     * @param context used to look up the connectivity service.
     * @return true if network available, false otherwise.
     */
    public static boolean isThereInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports connected. Needs the
        // ACCESS_NETWORK_STATE permission.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
}
