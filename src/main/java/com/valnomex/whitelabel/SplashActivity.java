/*
 * Holds back app startup until external storage write permission is granted, explaining the need
 * in a non-cancelable dialog that repeats until the permission is granted or the user quits. Once
 * granted, proceedRunnable migrates library data from the version stored in preferences, tags the
 * Parse installation as guest or user, opens MainActivity_ and finishes. onCreate starts the flow,
 * and onRequestPermissionsResult either continues it or shows the dialog again, so a denial loops
 * back to the explanation. The permission dialog lives in a static field, and each new request
 * dismisses the previous dialog first.
 */
package com.valnomex.whitelabel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.main.MainActivity_;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.util.Locale;

import android.support.v7.app.AlertDialog;
import unnamed.Logger;
import unnamed.ValueCallback;
import unnamed.LibraryManager;
import unnamed.Credentials;
import unnamed.LoginManager;
import unnamed.SettingsManager;

public class SplashActivity extends BaseActivity {

    /**
     * Set by SplashActivity_ before super.onCreate runs, so it is available when the flow reaches
     * migrateLibrary.
     */
    protected LibraryManager libraryManager;

    private static Dialog permissionDialog;

    /**
     * The app continues into MainActivity_ whatever the migration result; only Success changes the
     * stored version. A failure while dismissing the dialog or finishing is swallowed.
     */
    private final Runnable proceedRunnable = new Runnable() {
        @Override
        public void run() {
            migrateLibrary(new ValueCallback<LibraryManager.Result>() {
                @Override
                public void onValue(LibraryManager.Result result) {
                    if (result == LibraryManager.Result.Success) {
                        // Recording version 2 means the next launch passes 2 to migrate.
                        SettingsManager.getInstance().getPreferences().edit().putInt("valnomex_lib_version", 2).apply();
                    }

                    registerInstallation();
                    MainActivity_.newIntentBuilder(SplashActivity.this).start();

                    try {
                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                            permissionDialog = null;
                        }

                        finish();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };

    @SuppressLint("CommitPrefEdits")
    private void migrateLibrary(final ValueCallback<LibraryManager.Result> callback) {
        final SettingsManager settings = SettingsManager.getInstance();
        final SharedPreferences prefs = settings.getPreferences();

        if (!prefs.contains("valnomex_lib_version")) {
            final SharedPreferences oldPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

            prefs.edit()
                    .putInt("valnomex_lib_version", oldPrefs.getInt("valnomex_lib_version", 0))
                    .commit();
        }

        final int previousVersion = prefs.getInt("valnomex_lib_version", 0);

        libraryManager.migrate(previousVersion, prefs, callback);
    }

    private void registerInstallation() {
        // LoginManager is initialized before its current user is read below.
        LoginManager.getInstance().init();

        // The installation is marked as a guest unless a user account is logged in.
        try {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

            if (installation != null) {
                Credentials credentials = LoginManager.getInstance().getCurrentUser();
                // Guest is true when there are no credentials, no account type, or a type other
                // than User. Only a logged-in User account gives false.
                boolean guestUser = credentials == null || credentials.getAccountType() == null || credentials.getAccountType() != Credentials.AccountType.User;
                installation.put("guest", guestUser);

                // The save runs in the background and startup does not wait for it; a failed save
                // is only logged.
                installation.saveInBackground(
                        new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Logger.warn(e);
                                }

                            }
                        }
                );
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Returns null when the label cannot be read, which makes the caller pick the neutral message
     * strings that leave out the app name.
     */
    private String getAppLabel() {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            return String.valueOf(getPackageManager().getApplicationLabel(applicationInfo));
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        }
    }

    /**
     * Opens the system app details screen for this package. NEW_TASK starts it in its own task,
     * and NO_HISTORY and EXCLUDE_FROM_RECENTS keep it out of the back stack and the recents list.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Sets the title and the non-cancelable flag shared by both permission dialogs; callers add
     * the buttons and show the dialog.
     */
    public AlertDialog.Builder createPermissionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_required);
        builder.setMessage(message);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Dismisses any earlier dialog first, so repeated calls after a denial never stack dialogs.
     * When the permission is already granted, it goes straight to proceedRunnable.
     */
    public void requestStoragePermission() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch runs when the system says an explanation should be shown,
            // usually after an earlier denial; the other branch shows the first-request message.
            // Both offer the same three buttons.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String appName = getAppLabel();
                String message;

                if (appName != null) {
                    // The app label is inserted into the resource string with String.format.
                    message = String.format(Locale.UK, getString(R.string.permission_rationale), appName);
                } else {
                    message = getString(R.string.permission_rationale_neutral);
                }

                permissionDialog = createPermissionDialog(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0x79A is the request code that onRequestPermissionsResult
                                // matches.
                                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 0x79A);
                            }
                        })
                        .setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings();
                            }
                        })
                        .setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Quitting finishes only this activity and never starts the main
                                // screen.
                                finish();
                            }
                        })
                        .show();
            } else {
                final String appName = getAppLabel();
                String message;

                if (appName != null) {
                    message = String.format(Locale.UK, getString(R.string.permission_message), appName);
                } else {
                    message = getString(R.string.permission_message_neutral);
                }

                permissionDialog = createPermissionDialog(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 0x79A);
                            }
                        })
                        .setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings();
                            }
                        })
                        .setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        } else {
            proceedRunnable.run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code falls through to the superclass. An empty grantResults array
        // counts as a denial and shows the dialog again.
        switch (requestCode) {
            case 0x79A: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    proceedRunnable.run();
                } else {
                    requestStoragePermission();
                }

                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
