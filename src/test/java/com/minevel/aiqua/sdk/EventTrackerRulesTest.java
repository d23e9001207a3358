/*
 * Covers the rules that EventTracker, the app-state detector, remote config loading and the
 * personalization config rest on, against a local backend under Robolectric. Several tests inspect
 * the upload queue directly: queued parses every stored event string and keeps those with the
 * given eventName, so no network round trip is needed. Others count logged backend requests by
 * prefix, or flush until the backend shows the expected data. Both helpers depend on setUp
 * creating a fresh backend and tracker before each test.
 */
package com.minevel.aiqua.sdk;

import static com.minevel.aiqua.sdk.SdkTestEnv.flushUntil;
import static com.minevel.aiqua.sdk.SdkTestEnv.idleUntil;
import static com.minevel.aiqua.sdk.SdkTestEnv.initSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.minevel.aiqua.sdk.db.event_string.EventStringDatabase;
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfigLoader;
import com.minevel.aiqua.sdk.repo.EndpointRepository;
import com.minevel.common.ApplicationStateDetector;
import com.minevel.common.ApplicationStateDetector.AppState;
import com.minevel.common.rest.QueuedRestClient;
import com.minevel.common.rest.RestClient;
import com.syleza.sdk.AIQP;
import com.syleza.sdk.QG;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AiquaBackend;

/** The rules that the core jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerRulesTest {

    private AiquaBackend backend;
    private Application app;
    private EventTracker tracker;

    @Before
    public void setUp() throws Exception {
        backend = SdkTestEnv.startBackend();
        app = RuntimeEnvironment.getApplication();
        tracker = EventTracker.getInstance(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The events waiting in the upload queue. */
    private List<JSONObject> queued(String name) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Every stored event string is parsed and filtered by name, so the result keeps the
        // queue's order.
        for (String stored : EventStringDatabase.getInstance(app).loadEvents()) {
            JSONObject event = new JSONObject(stored);
            if (event.getString("eventName").equals(name)) events.add(event);
        }
        return events;
    }

    private long count(String requestPrefix) {
        // The backend logs each request as a "METHOD path" string, so a prefix such as "GET
        // /mobile/" selects one kind of request.
        return backend.requests().stream().filter(r -> r.startsWith(requestPrefix)).count();
    }

    @Test
    public void eventNameLimitsAndCurrencyCodes() throws Exception {
        // This builds a 64-character name made only of 'e'.
        String name64 = new String(new char[64]).replace('\0', 'e');
        tracker.trackSimpleEvent(name64);
        tracker.trackSimpleEvent(name64 + "e");
        tracker.trackSimpleEvent("a.b");
        tracker.trackEventWithValueCurrency("paid", 5, "JPY");
        tracker.trackEventWithValueCurrency("paid_short", 6, "JP");
        // A 64-character name is accepted. A 65-character name and a name containing a dot are
        // both rejected before they reach the queue.
        assertEquals(1, queued(name64).size());
        assertEquals(0, queued(name64 + "e").size() + queued("a.b").size());
        assertEquals("JPY", queued("paid").get(0).getString("vtsCurr"));
        JSONObject shortCode = queued("paid_short").get(0);
        // A two-letter currency code is dropped, but the value is still stored as vts.
        assertFalse(shortCode.has("vtsCurr"));
        assertEquals(6, shortCode.getDouble("vts"), 0);
    }

    @Test
    public void attributionWindows() throws Exception {
        // Notification times are stored in seconds, as are the attribution windows below.
        long now = BundleUtil.currentTimeSeconds();
        // The last notification was 4000 s ago and the last click 90000 s ago. With the windows in
        // force before this test sets any, the event carries neither id.
        BundleUtil.setStringPreference("lastNotification", new JSONObject().put("id", 56).put("time", now - 4000).toString(), app);
        BundleUtil.setStringPreference("lastClickNotification", new JSONObject().put("id", 77).put("time", now - 90000).toString(), app);
        tracker.trackSimpleEvent("outside");
        JSONObject outside = queued("outside").get(0);
        assertFalse(outside.has("notificationId") || outside.has("lastClkdNotId"));

        // Windows of 5000 s and 100000 s now cover the 4000 s and 90000 s gaps, so both ids are
        // attached.
        tracker.setAttributionWindow(5000);
        tracker.setClickAttributionWindow(100000);
        tracker.trackSimpleEvent("inside");
        JSONObject inside = queued("inside").get(0);
        assertEquals(56, inside.getLong("notificationId"));
        assertEquals(77, inside.getLong("lastClkdNotId"));

        // Setting the window to 0 is expected to store 3600, not 0.
        tracker.setAttributionWindow(0);
        assertEquals(3600, BundleUtil.getLongPreference(app, "attributionWindow", -1));
    }

    @Test
    public void conversionSplitting() throws Exception {
        // This case is true: at least one array is present and it holds objects with flat values.
        // The next four cases are false: no array at all, an object nested inside an element, an
        // element that is not an object, and an object value beside an empty array.
        assertTrue(tracker.hasOnlyValidArrays(new JSONObject("{\"items\":[{\"sku\":\"a\"}],\"n\":1}")));
        assertFalse(tracker.hasOnlyValidArrays(new JSONObject("{\"n\":1}")));
        assertFalse(tracker.hasOnlyValidArrays(new JSONObject("{\"items\":[{\"sku\":{\"id\":1}}]}")));
        assertFalse(tracker.hasOnlyValidArrays(new JSONObject("{\"items\":[1]}")));
        assertFalse(tracker.hasOnlyValidArrays(new JSONObject("{\"items\":[],\"o\":{}}")));

        // b's array of objects comes back as its JSON string, a stays as it is, and c's array of
        // arrays stays a real array. The returned set holds a single array.
        Pair<JSONObject, Set<JSONArray>> split = tracker.splitArrayValues(new JSONObject("{\"b\":[{\"s\":1}],\"a\":\"x\",\"c\":[[1]]}"));
        assertEquals("{\"a\":\"x\",\"b\":\"[{\\\"s\\\":1}]\",\"c\":[[1]]}", split.first.toString());
        assertEquals(1, split.second.size());

        // The parent "purchase" event keeps items as a string. Each element becomes its own
        // "qg_cvt_purchase" event whose parameters are that element's fields, queued in array
        // order.
        tracker.trackConversion("purchase", new JSONObject("{\"items\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}"), 10.0, "USD", null, true);
        assertEquals("[{\"sku\":\"a\"},{\"sku\":\"b\"}]", queued("purchase").get(0).getJSONObject("parameters").getString("items"));
        List<JSONObject> parts = queued("qg_cvt_purchase");
        assertEquals(2, parts.size());
        assertEquals("b", parts.get(1).getJSONObject("parameters").getString("sku"));
    }

    /** A hybrid start whose remote config answers first adds the launch listener before the state is set. */
    @Test
    public void listenerAddedBeforeTheDetectorStartsIsToldTheState() {
        List<AppState> told = new ArrayList<>();
        // The listener is registered before the detector is initialized.
        ApplicationStateDetector.getInstance().addListener((old, state) -> told.add(state));
        ApplicationStateDetector.initialize(app, AppState.FOREGROUND);
        // The early listener is told FOREGROUND exactly once by initialize.
        assertEquals(List.of(AppState.FOREGROUND), told);
    }

    @Test
    public void remoteConfigIsRefreshedOnlyAfter12Hours() {
        initSdk();
        // initSdk makes exactly one remote-config request.
        assertEquals(1, count("GET /mobile/"));
        tracker = EventTracker.getInstance(app);
        tracker.refreshUserDetails(true);
        // A forced refresh within 12 hours does not fetch again.
        assertEquals(1, count("GET /mobile/"));
        // 43201 s is 12 hours plus one second, so the next forced refresh is due.
        BundleUtil.setLongPreference("lastGetUserDetailsTime", BundleUtil.currentTimeSeconds() - 43201, app);
        tracker.refreshUserDetails(true);
        assertTrue(idleUntil(() -> count("GET /mobile/") == 2));
    }

    @Test
    public void dbackFailuresAreCountedAndDataResent() throws Exception {
        tracker = initSdk();
        EndpointRepository repo = new EndpointRepository(app);
        long errors = repo.getErrors();
        // A changed salt makes the backend reject uploads. The test expects the repository's error
        // count to rise and the event to stay queued.
        backend.data().put("appSecretSalt", "rotated");
        tracker.trackSimpleEvent("kept");
        tracker.setCity("Osaka");
        assertTrue(flushUntil(() -> repo.getErrors() > errors));
        assertEquals(1, queued("kept").size());
        // Restoring the original salt lets the same queued event and the city profile update go
        // through, after which the queue empties.
        backend.data().put("appSecretSalt", "SECRET_SALT_PLACEHOLDER");
        assertTrue(flushUntil(() -> !backend.events("kept").isEmpty()));
        assertTrue(flushUntil(() -> backend.profiles().has("city")));
        assertTrue(idleUntil(() -> EventStringDatabase.getInstance(app).count() == 0));
    }

    @Test
    public void customKeyGcmIdDoesNotReplaceThePushToken() throws Exception {
        initSdk();
        QG qg = QG.getInstance(app);
        qg.setCustomUserParameter("gcmId", "forged-token");
        // The "plan" parameter is the marker that a profile upload has arrived.
        qg.setCustomUserParameter("plan", "gold");
        assertTrue(flushUntil(() -> backend.profiles().has("plan")));
        // The profile's gcmId must not be the value set through the custom parameter.
        assertNotEquals("forged-token", backend.profiles().optString("gcmId"));
    }

    @Test
    public void remoteConfigRetriesThenFails() {
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The app id is unknown to the backend, so every attempt fails with an HTTP status error.
        new RemoteConfigLoader(backend.remoteConfigUrl(), "unknown-app", new QueuedRestClient(), 0.01)
                .fetch(config -> Unit.INSTANCE, e -> {
                    error.set(e);
                    return Unit.INSTANCE;
                });
        assertTrue(idleUntil(() -> error.get() != null));
        assertTrue(error.get() instanceof RestClient.HttpStatusException);
        // Four requests are expected, which is the first try plus three retries, before the error
        // callback fires.
        assertEquals(4, count("GET /mobile/unknown-app.json"));
    }

    @Test
    public void personalizationConfigParsingAnd204() throws Exception {
        // The "home" section holds a text entry with a value and a color entry without one. Only
        // the text entry is expected to survive.
        backend.data().put("personalization", new JSONObject("{\"home\":{\"data\":[{\"key\":\"a\",\"type\":\"text\",\"value\":{\"text\":\"A\"}},"
                + "{\"key\":\"b\",\"type\":\"color\"}]},\"campaign\":{\"id\":1}}"));
        initSdk();
        // Stored keys join section, type and key with "``|``".
        assertTrue(idleUntil(() -> "A".equals(AIQP.getAllPersonalizedConfigs().get("home``|``text``|``a"))));
        assertEquals(1, AIQP.getAllPersonalizedConfigs().size());

        // A malformed answer leaves the previously stored config in place, still one entry after
        // re-initialization.
        backend.data().put("personalization", new JSONObject("{\"bad\":{\"nodata\":1}}"));
        SdkTestEnv.reset();
        AIQP.initialize(app);
        // The test waits for the second personalization request, so the check below runs after
        // that answer is handled.
        assertTrue(idleUntil(() -> count("GET /personalization") == 2));
        assertEquals(1, AIQP.getAllPersonalizedConfigs().size());

        // With no personalization data (the 204 of the test name), the stored AIQP_CONFIG
        // preference is removed and the configs become empty.
        backend.data().remove("personalization");
        SdkTestEnv.reset();
        AIQP.initialize(app);
        assertTrue(idleUntil(() -> !BundleUtil.getPreferences(app).contains("AIQP_CONFIG")));
        assertTrue(AIQP.getAllPersonalizedConfigs().isEmpty());
    }
}
