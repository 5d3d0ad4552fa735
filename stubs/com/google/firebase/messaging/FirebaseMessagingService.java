// Stand-in for Firebase Cloud Messaging's service base class (FCM can't be had here): the host that
// delivers push messages calls onNewToken and onMessageReceived; on its own it does nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
