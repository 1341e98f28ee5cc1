/*
 * Initializes crash reporting, networking, settings, issue handling, analytics, image loading and
 * Parse when the process starts, and fills HttpClient with default headers describing the app and
 * device. It registers itself for activity lifecycle callbacks to track the newest BaseActivity
 * and how many activities are started, and other code reads both through the static getters.
 * MultiDex is installed in attachBaseContext, which runs before onCreate.
 */
package com.valnomex.whitelabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.valnomex.helsingborgsdagblad.R;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.util.Locale;

import unnamed.CrashReporterSetup;
import android.support.multidex.MultiDex;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import unnamed.DeviceUtils;
import unnamed.Logger;
import unnamed.GoogleAnalyticsManager;
import unnamed.IssueDownloader;
import unnamed.IssueManager;
import unnamed.SettingsManager;
import unnamed.HttpClient;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * The BaseActivity created or resumed last; other activities leave it unchanged. It is cleared
     * when that activity is destroyed.
     */
    private static BaseActivity currentActivity = null;
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so zero means no
     * activity is in the started state. Counting begins only once onCreate registers the
     * callbacks.
     */
    private static int startedActivityCount = 0;

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isAppInBackground() {
        return startedActivityCount == 0;
    }

    @SuppressLint("HardwareIds")
    private void setupAnalyticsHeaders() {
        final String packageName = getPackageName();
        SharedPreferences oldPrefs = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
        boolean firstRun = oldPrefs.getBoolean("first_run", true);

        if (oldPrefs.contains("first_run")) {
            oldPrefs.edit().remove("first_run").apply();
        }

        final SettingsManager settings = SettingsManager.getInstance();
        final SharedPreferences prefs = settings.getPreferences();
        final SharedPreferences.Editor editor = prefs.edit();

        if (!prefs.contains("first_run") && !firstRun) {
            editor.putBoolean("first_run", false).apply();
        }

        String versionName;

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When package info is missing, the version header becomes "Unknown" and the user
            // agent becomes the package name followed by "/Unknown".
            versionName = "Unknown";
            Logger.error(e);
        }

        HttpClient.setHeader("X_VALNOMEX_DEVICE", "2");
        HttpClient.setHeader("X_VALNOMEX_LOCALE", Locale.getDefault().toString());
        HttpClient.setHeader("X_VALNOMEX_APP_VERSION", versionName);
        HttpClient.setHeader("X_VALNOMEX_CHANNEL", getString(R.string.whitelabel));
        HttpClient.setHeader("HTTP_USER_AGENT", String.format(Locale.UK, "%s/%s", packageName, versionName));

        String key = Settings.Secure.ANDROID_ID;
        // The secure-settings ANDROID_ID is sent as the device ID header.
        String value = Settings.Secure.getString(getContentResolver(), key);

        HttpClient.setHeader("X_VALNOMEX_ANDROID_DEVICE_ID", value);

        try {
            String defaultHardwareName = Build.MANUFACTURER;

            // A manufacturer of "htc" in any letter case becomes "HTC"; other names go through
            // DeviceUtils.capitalize.
            if (defaultHardwareName.equalsIgnoreCase("htc")) {
                defaultHardwareName = "HTC";
            } else {
                defaultHardwareName = DeviceUtils.capitalize(defaultHardwareName);
            }

            if (defaultHardwareName.length() != 0) {
                defaultHardwareName = defaultHardwareName.trim();
            }

            String defaultDeviceName = Build.MODEL;

            if (defaultDeviceName.length() != 0) {
                defaultDeviceName = defaultDeviceName.trim();
            }

            String defaultOSName = "Android";

            String buildHost = Build.HOST;

            // A host that is empty or equals "android" ignoring case is dropped. For example, the
            // host "build7" gives "Android - build7", while "ANDROID" gives just "Android".
            if ( ! TextUtils.isEmpty(buildHost)) {
                if (buildHost.toLowerCase().equals("android")) {
                    buildHost = null;
                }
            } else {
                buildHost = null;
            }

            if (buildHost != null) {
                defaultOSName += " - ";
                defaultOSName += buildHost;
            }

            HttpClient.setHeader("X_VALNOMEX_HARDWARE_NAME", defaultHardwareName);
            HttpClient.setHeader("X_VALNOMEX_DEVICE_NAME", defaultDeviceName);
            HttpClient.setHeader("X_VALNOMEX_OS_NAME", defaultOSName);
            HttpClient.setHeader("X_VALNOMEX_OS_VERSION", Build.VERSION.RELEASE);
        } catch (Exception e) {
            // An exception in this block is logged as a warning and skips the remaining hardware,
            // device and OS headers. Headers set before the block keep their values.
            Logger.warn(e);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof BaseActivity) {
            currentActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof BaseActivity) {
            currentActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onCreate() {
        // SettingsManager is initialized before setupAnalyticsHeaders reads its preferences.
        // HttpClient is initialized before headers are added and before its client is handed to
        // Fresco as the image pipeline's network layer.
        super.onCreate();
        CrashReporterSetup.initialize(this, new Crashlytics(), new CrashlyticsNdk());
        Crashlytics.setBool("debug", BuildConfig.DEBUG);

        IssueDownloader.init(this);
        HttpClient.init();

        SettingsManager.getInstance().initialize(this);

        setupAnalyticsHeaders();
        IssueManager.getInstance().initialize(this);
        GoogleAnalyticsManager.init(this);

        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this, HttpClient.getClient()).build());

        try {
            // Parse gets its application ID and client key from string resources. If this or
            // reading the installation throws, the error is logged and the APID header is left
            // unset.
            Parse.initialize(this, getString(R.string.parse_application_id), getString(R.string.parse_client_key));
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            HttpClient.setHeader("X_VALNOMEX_APID", installation.getInstallationId());
        } catch (Exception e) {
            Logger.error(e);
        }

        registerActivityLifecycleCallbacks(this);
    }

}
