// Stand-in for Crashlytics (Fabric crash reports): the kit object and its static calls; what it is
// given goes to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics(stand-in)";

    public static void setBool(String key, boolean value) {
        Log.i(TAG, "setBool " + key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "setUserIdentifier " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
