package com.example.app;

import android.app.Application;

import com.minevel.aiqua.sdk.EventTracker;

/**
 * A host app's Application: it starts the SDK once, with its app id (and FCM sender id, if any).
 */
public class ExampleApplication extends Application {

    public static final String APP_ID = "example-app";

    @Override
    public void onCreate() {
        super.onCreate();
        // initSdk is static so RunExample can repeat this call once the backend port is known.
        initSdk(this);
    }

    static void initSdk(Application app) {
        // null: this app passes no FCM sender id.
        EventTracker.initializeWithApplication(app, APP_ID, null);
    }
}
