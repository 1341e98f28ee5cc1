/*
 * Each time Firebase reports a token refresh, the value from FirebaseInstanceId's d() is copied
 * into a static field that getToken exposes, then settings are refreshed and the value is logged.
 */
package com.valnomex.whitelabel.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import unnamed.Logger;
import unnamed.SettingsManager;

public class FirebaseIdService extends FirebaseInstanceIdService {

    private static String token;

    public static String getToken() {
        return token;
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // d() is called twice. A null first result leaves both the stored value and the settings
        // untouched.
        if (FirebaseInstanceId.getInstance().d() != null) {
            token = FirebaseInstanceId.getInstance().d();

            SettingsManager.getInstance().refresh();

            Logger.info("FirebaseId: " + (token == null ? "null" : token));
        }
    }
}
