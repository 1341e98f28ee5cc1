/*
 * Turns an incoming Firebase push message into an alert on the activity that MainApplication
 * reports as current, and drops the message when there is no such activity. The two values read
 * from the notification part take precedence. Only when both are empty, or there is no
 * notification, does it fall back to a JSON string under the "data" key of the data map. Malformed
 * JSON is logged, not thrown.
 */
package com.valnomex.whitelabel.firebase;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;

public class FirebaseMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        BaseActivity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                String title = notification.a();
                String message = notification.b();

                // Either value alone is enough to show the alert. The return keeps the data map
                // from raising a second alert for the same message.
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
                    currentActivity.showAlert(title, message);
                    return;
                }
            }

            Map<String, String> data = remoteMessage.getData();

            if (data != null) {
                String json = data.get("data");
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject object = new JSONObject(json);
                        // optString with a null fallback gives null for an absent key, so the
                        // isEmpty check below treats missing and empty fields alike.
                        String title = object.optString("title", null);
                        String message = object.optString("alert", null);

                        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
                            currentActivity.showAlert(title, message);
                        }
                    } catch (JSONException e) {
                        Logger.error(e);
                    }
                }
            }
        }
    }
}
