// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, FirebaseMessagingService),
// which Maven Central does not serve. It holds only the members this SDK overrides. No Firebase runs here: the
// service is started with an intent the way Firebase's receiver starts it, and onStartCommand hands it on off
// the main thread: action com.google.firebase.MESSAGING_EVENT -> onMessageReceived(new RemoteMessage(extras)),
// action com.google.firebase.messaging.NEW_TOKEN -> onNewToken(extra "token").
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            try {
                handleIntent(intent);
            } finally {
                stopSelf(startId);
            }
        }, "Firebase-Messaging-Intent-Handle").start();
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_MESSAGING_EVENT.equals(action)) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
