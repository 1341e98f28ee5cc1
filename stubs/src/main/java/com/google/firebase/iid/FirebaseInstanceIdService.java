// Stand-in for Firebase's FirebaseInstanceIdService (push token refresh): a plain Service; whoever
// plays the push server (a run or a test) calls onTokenRefresh().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
