package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AiquaBackend;

/**
 * Runs the example app under Robolectric against the backend stand-in and prints what the backend
 * received: mvn -q -B -Paiqua test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    private AiquaBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new AiquaBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's manifest entry <meta-data android:name="com.syleza.sdk.remote_config_url">,
        // set here because the stand-in's port is known only now.
        Bundle metaData = new Bundle();
        metaData.putString("com.syleza.sdk.remote_config_url", backend.remoteConfigUrl());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Robolectric created the Application before the port was known, so the host's onCreate
        // work runs now.
        ExampleApplication.initSdk(app);

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !backend.events("app_launched").isEmpty() && !backend.events("purchase").isEmpty());
        activity.pause().stop().destroy();

        System.out.println("Backend stand-in at " + backend.baseUrl() + " received:");
        for (String request : backend.requests()) {
            System.out.println("  " + request);
        }
        for (JSONObject event : backend.events()) {
            System.out.println("  event " + event.optString("eventName") + " " + event.optJSONObject("parameters"));
        }
        System.out.println("  profiles " + backend.profiles());
    }

    /** Lets the main looper run while the SDK's threads talk to the backend (at most 30 s). */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        AiquaBackend.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 30000);
    }
}
