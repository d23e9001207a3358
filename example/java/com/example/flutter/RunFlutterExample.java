/*
 * Plays the Flutter engine's part for MinevelFlutterPlugin under Robolectric, talking to it
 * through a LocalBinaryMessenger with an AiquaBackend behind it. run attaches the plugin to the
 * engine and then to an activity. It sends calls on the "minevel_flutter" channel one at a time,
 * each waiting for its reply. It then waits for a recommendation_clicked event and prints what the
 * backend received. Finally it detaches in the reverse order. Each test gets a fresh backend in
 * @Before, and @After stops it.
 */
package com.example.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.minevel.minevel_flutter.MinevelFlutterPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.LocalBinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import standin.AiquaBackend;

/**
 * Does the Flutter engine's part for the plugin under Robolectric, against the backend stand-in:
 * attaches MinevelFlutterPlugin, sends method calls on "minevel_flutter" as Dart would and prints
 * each reply: mvn -q -B test -Dtest=RunFlutterExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunFlutterExample {

    private AiquaBackend backend;
    /**
     * The same messenger goes into the plugin's binding and into call. That shared instance is
     * what lets call's invokeMethod reach the handler the plugin registers on it.
     */
    private final LocalBinaryMessenger messenger = new LocalBinaryMessenger();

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
        // Set on the application before the plugin is attached and configured, so that the
        // configure call reads this backend's host meta-data.
        backend.setHostMetaData(app);

        // What the host's GeneratedPluginRegistrant and FlutterActivity do.
        MinevelFlutterPlugin plugin = new MinevelFlutterPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda is the activity binding. It hands the plugin an activity that Robolectric has
        // already taken through setup.
        plugin.onAttachedToActivity(() -> activity);

        call("configure", map("appId", "example-app", "version", "1.0.0"));
        // The user calls are held back until the backend has seen a GET /personalization request
        // that follows configure.
        waitFor(() -> backend.requests().stream().anyMatch(r -> r.startsWith("GET /personalization")));
        call("setUserId", map("userId", "dart-user-1"));
        call("setEmail", map("email", "dart@example.com"));
        // Numbers are passed boxed, as the channel codec would deliver Dart values: 1990 as
        // Integer here, 89.0 as Double below.
        call("setYearOfBirth", map("year", 1990));
        call("setCustomKey", map("key", "plan", "value", "gold"));
        call("logEvent", map("eventName", "purchase", "parameters", map("sku", "p1"), "vts", 89.0, "vtsCurr", "USD"));
        call("getMinevelId", map());
        // The tracking config travels as a JSON string, not as a nested map.
        call("setDataTrackingConfig", map("config", "{\"default\":{\"collectLocation\":true,\"collectAaid\":false}}"));
        call("getDataTrackingConfig", map());
        call("getRecommendation", map("scenarioId", "popular", "parameters", map("num", 2)));
        call("logRecommendationClicked", map("scenarioId", "popular", "modelId", 101, "productId", "p1", "recommendationId", "rec-1"));
        call("isMinevelPush", map("messageString", "{\"source\":\"QG\",\"notificationId\":1,\"type\":\"basic\",\"title\":\"T\",\"message\":\"M\"}"));
        call("getStoredNotifications", map());
        call("setUniversalLinkDomains", map());
        // Sends null arguments instead of a map. The printed line then shows "null" for them.
        call("setName", null);
        // Sends a method name the test does not expect the plugin to know. Whichever of the three
        // result callbacks fires is printed.
        call("noSuchMethod", map());
        call("flush", map());
        // Waits for the event produced by the logRecommendationClicked call above, after flush has
        // been requested.
        waitFor(() -> !backend.events("recommendation_clicked").isEmpty());

        System.out.println("Backend stand-in at " + backend.baseUrl() + " received events "
                + backend.events().stream().map(e -> e.optString("eventName")).toList() + ", profiles " + backend.profiles());
        plugin.onDetachedFromActivity();
        // A new binding over the same application and messenger mirrors the one used on attach.
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
    }

    /** Sends a call as Dart's MethodChannel.invokeMethod would and prints its reply when it comes. */
    private void call(String method, Map<String, ?> arguments) {
        // A one-element array, because the anonymous Result can only capture effectively final
        // locals but must still record the reply.
        boolean[] replied = {false};
        messenger.invokeMethod("minevel_flutter", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                print("success " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print("error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                print("notImplemented");
            }

            // All three callbacks go through print, so any kind of reply sets the flag and ends
            // the wait below.
            private void print(String reply) {
                replied[0] = true;
                System.out.println(method + " " + arguments + " -> " + reply);
            }
        });
        // Makes calls strictly sequential: the next call goes out only after this one replied, or
        // after the 30 s wait.
        waitFor(() -> replied[0]);
    }

    /**
     * Reads alternating keys and values. For example, map("key", "plan", "value", "gold") gives
     * {key=plan, value=gold}, and map() gives an empty map. A repeated key keeps its last value.
     * An odd count fails on i + 1, and a non-String key fails the cast.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Lets the main looper run while the SDK's threads talk to the backend (at most 30 s). */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Returns when the condition holds or after 30 s; run goes on in both cases.
        AiquaBackend.await(() -> {
            // The main looper is idled on each poll, so work posted to the main thread, such as
            // channel replies, actually runs.
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 30000);
    }
}
