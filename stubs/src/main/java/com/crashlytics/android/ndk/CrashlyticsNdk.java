// Stand-in for Crashlytics NDK (native crash reports kit): only the kit object that is handed to setup.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {

    @Override
    public String toString() {
        return "CrashlyticsNdk";
    }
}
