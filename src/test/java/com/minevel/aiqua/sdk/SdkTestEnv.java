package com.minevel.aiqua.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import com.syleza.sdk.QG;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.AiquaBackend;

/**
 * Test support, not a test. Robolectric gives each test a new Application but keeps static fields,
 * so the SDK's process-wide singletons are cleared first; then the backend stand-in is started and
 * the host's manifest setting points the SDK at it.
 */
public final class SdkTestEnv {

    public static final String APP_ID = "example-app";
    private static AiquaBackend backend;
    /**
     * Captured when the class loads, before any EventTracker installs its handler, so reset can
     * always restore the JVM's own handler.
     */
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private SdkTestEnv() {
    }

    public static AiquaBackend startBackend() throws Exception {
        // Singletons are cleared before the new backend starts, so the SDK built in this test sees
        // only this backend's host setting.
        reset();
        backend = new AiquaBackend();
        backend.setHostMetaData(RuntimeEnvironment.getApplication());
        return backend;
    }

    /**
     * Initializes the SDK as a host app does and waits until the remote config is applied (the
     * personalization fetch comes after the endpoints and the recommendation client are set).
     */
    public static EventTracker initSdk() {
        Application app = RuntimeEnvironment.getApplication();
        EventTracker.initializeWithApplication(app, APP_ID, null);
        // Polling goes through idleUntil so that work posted to the main looper runs meanwhile;
        // Robolectric's main looper runs only when idled.
        idleUntil(() -> backend.requests().stream().anyMatch(r -> r.startsWith("GET /personalization")));
        return EventTracker.getInstance(app);
    }

    /** Runs the main looper while waiting (at most 20 s); true if the condition came. */
    public static boolean idleUntil(BooleanSupplier condition) {
        return AiquaBackend.await(() -> {
            // The looper is idled before each check, so every poll first runs the queued
            // main-thread work.
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 20000);
    }

    /** Flushes the collector (QG.flush) until the condition holds (at most 20 s). */
    public static boolean flushUntil(BooleanSupplier condition) {
        // Looked up once, so every poll flushes the same instance.
        QG qg = QG.getInstance(RuntimeEnvironment.getApplication());
        return idleUntil(() -> {
            qg.flush();
            return condition.getAsBoolean();
        });
    }

    public static void reset() throws Exception {
        // Each EventTracker installs a crash handler over the one before it.
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        // The last test's EventTracker may still answer late (a remote config retry, a refetch):
        // without its context it leaves the static endpoint repository to the next test.
        Object old = get("com.minevel.aiqua.sdk.EventTracker", "instance");
        if (old != null) {
            ((java.lang.ref.Reference<?>) field(old, "contextRef").get(old)).clear();
            // This runs before the statics are nulled, so a callback that is still running
            // finishes against the old state.
            awaitIdle(field(old, "restClient").get(old));
        }
        // Each pair is a class name and a static field set to null; a name that is not found
        // throws, and reset fails at once.
        String[][] statics = {
                {"com.minevel.aiqua.sdk.EventTracker", "instance"},
                {"com.minevel.aiqua.sdk.EventTracker", "repository"},
                {"com.minevel.aiqua.sdk.EventTracker", "inAppManager"},
                {"com.minevel.aiqua.sdk.EventTracker", "dataTracker"},
                {"com.minevel.aiqua.sdk.BundleUtil", "lifecycleCallbacks"},
                {"com.minevel.aiqua.sdk.InAppManager", "instance"},
                {"com.minevel.aiqua.sdk.db.event_string.EventStringDatabase", "instance"},
                {"com.minevel.aiqua.sdk.db.logged_event.LoggedEventDatabase", "instance"},
                {"com.minevel.common.ApplicationStateDetector", "instance"},
                {"com.syleza.sdk.AIQP", "fetchConfigRunnable"},
        };
        for (String[] entry : statics) {
            set(entry[0], entry[1], null);
        }
        set("com.syleza.sdk.AIQP", "initialized", false);
        set("com.minevel.aiqua.sdk.PushBooster", "enabled", false);
        ((Map<?, ?>) get("com.syleza.sdk.AIQP", "aiqpCache")).clear();
        ((Map<?, ?>) get("com.syleza.sdk.AiqInbox", "inboxes")).clear();
    }

    /**
     * Waits (at most 10 s) until a REST client's worker has taken every request and sits idle, so
     * that a callback which read the context before it was cleared has ended.
     */
    private static void awaitIdle(Object restClient) throws Exception {
        Thread worker = (Thread) field(restClient, "workerThread").get(restClient);
        Collection<?> queue = (Collection<?>) field(restClient, "requestQueue").get(restClient);
        // An empty queue alone could still mean a request in flight; WAITING with an empty queue
        // means the worker has taken the last one. On timeout the result is dropped and reset goes
        // on after 10 s.
        AiquaBackend.await(() -> queue.isEmpty() && worker.getState() == Thread.State.WAITING, 10000);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(String className, String name) throws Exception {
        // The null receiver works only for static fields.
        return field(className, name).get(null);
    }

    private static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }
}
