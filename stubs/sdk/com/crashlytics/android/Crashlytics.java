/*
 * Stand-in for the Crashlytics SDK, which no registry reachable here serves. It has only the
 * members this project calls and writes what it is given to the Android log instead of sending it.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }
}
