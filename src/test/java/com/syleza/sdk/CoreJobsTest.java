/*
 * Runs the SDK's core jobs through QG and EventTracker against AiquaBackend, which records the
 * requests, uploaded events, profiles and user details it receives. setUp starts the backend
 * through SdkTestEnv.startBackend, which first clears the SDK's static state, and most tests then
 * call initSdk, which waits until remote config has been applied. Results are awaited by polling:
 * idleUntil runs the main looper until a condition holds, and flushUntil also flushes the
 * collector on each pass, so uploads need no fixed delays. tearDown stops the backend after each
 * test.
 */
package com.syleza.sdk;

import static com.minevel.aiqua.sdk.SdkTestEnv.APP_ID;
import static com.minevel.aiqua.sdk.SdkTestEnv.flushUntil;
import static com.minevel.aiqua.sdk.SdkTestEnv.idleUntil;
import static com.minevel.aiqua.sdk.SdkTestEnv.initSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minevel.aiqua.sdk.EventTracker;
import com.minevel.aiqua.sdk.JavascriptBridge;
import com.minevel.aiqua.sdk.NotificationJobIntentService;
import com.minevel.aiqua.sdk.SdkTestEnv;
import com.minevel.aiqua.sdk.db.event_string.EventStringDatabase;
import com.minevel.aiqua.sdk.repo.EndpointRepository;
import com.minevel.common.ApplicationStateDetector;
import com.minevel.common.ApplicationStateDetector.AppState;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.AiquaBackend;

/** The core jobs through QG and EventTracker, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    private AiquaBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = SdkTestEnv.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * True once any recorded request starts with the given method and path prefix.
     */
    private boolean requested(String prefix) {
        return backend.requests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    @Test
    public void initAppliesRemoteConfigAndTracksLaunches() throws Exception {
        // Initializes through the hybrid entry point instead of initSdk, so the test waits itself,
        // taking the creative studio endpoint as the sign that remote config was applied.
        QG.initializeSdkForHybrid(app, "flutter", "3.1.0", APP_ID);
        QG.initializeInApp(app);
        EndpointRepository repo = new EndpointRepository(app);
        assertTrue(idleUntil(() -> repo.getCreativeStudioEndpoint() != null));
        // The endpoints come from the backend's remote config, so they point at its base URL.
        assertEquals(backend.baseUrl() + "/user", repo.getUserEndpoint());
        assertEquals(backend.baseUrl() + "/cstudio", repo.getCreativeStudioEndpoint());
        assertEquals("flutter", repo.getSdkSubType());

        // A fresh start uploads app_launched and first_app_launched, the latter exactly once.
        assertTrue(flushUntil(() -> !backend.events("app_launched").isEmpty()));
        assertEquals(1, backend.events("first_app_launched").size());
        // The user request carries the device and the app id as query parameters.
        assertTrue(idleUntil(() -> requested("GET /user?device=android&appId=example-app")));
        assertTrue(idleUntil(() -> requested("GET /personalization?os=android")));
    }

    @Test
    public void loggedEventIsUploadedAndRemoved() throws Exception {
        initSdk();
        // Amount 12.5 and currency USD travel as vts and vtsCurr next to the parameters, and the
        // uploaded event also gains uuid and qgts, which the call never passed.
        QG.getInstance(app).logEvent("purchase", new JSONObject().put("sku", "a1"), 12.5, "USD");
        assertTrue(flushUntil(() -> !backend.events("purchase").isEmpty()));
        JSONObject event = backend.events("purchase").get(0);
        assertEquals(12.5, event.getDouble("vts"), 0);
        assertEquals("USD", event.getString("vtsCurr"));
        assertEquals("a1", event.getJSONObject("parameters").getString("sku"));
        assertTrue(event.has("uuid") && event.has("qgts"));
        // Once uploaded, the event is deleted from the local event store, which ends empty.
        assertTrue(idleUntil(() -> EventStringDatabase.getInstance(app).count() == 0));
    }

    @Test
    public void profileGoesInNextUpload() throws Exception {
        EventTracker tracker = initSdk();
        QG qg = QG.getInstance(app);
        qg.setUserId("u-1");
        qg.setEmail("a@example.com");
        qg.setPhoneNumber("+8100");
        qg.setName("Ada L");
        qg.setFirstName("Ada");
        qg.setLastName("L");
        qg.setCity("Tokyo");
        qg.setYearOfBirth(1990);
        qg.setMonthOfBirth(12);
        qg.setDayOfBirth(10);
        qg.setCustomUserParameter("plan", "gold");
        tracker.setUtmSource("news");
        // Runs the get_user_details job; the user details checked at the end arrive after it.
        sendUserDetails();
        // Waits for utmSource, then checks every other profile field in that same snapshot under
        // its uploaded key, such as user_id and first_name.
        assertTrue(flushUntil(() -> backend.profiles().has("utmSource")));
        JSONObject p = backend.profiles();
        assertEquals("u-1 a@example.com +8100 Ada L Ada L Tokyo 1990 12 10 gold", String.join(" ",
                p.optString("user_id"), p.optString("email"), p.optString("phoneNo"), p.optString("name"),
                p.optString("first_name"), p.optString("last_name"), p.optString("city"), p.optString("year_of_birth"),
                p.optString("month_of_birth"), p.optString("day_of_birth"), p.optString("plan")));
        assertTrue(flushUntil(() -> backend.userDetails().has("deviceInfo")));
        assertEquals("7.24.3", backend.userDetails().optString("sdkVersion"));
    }

    @Test
    public void deepLinkAttributesClick() throws Exception {
        initSdk();
        // The query carries _lnuid, _lnchid, aiqua_attr set to 123.click, and utm_source.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("exampleapp://home?_lnuid=U1&_lnchid=C1&aiqua_attr=123.click&utm_source=line"));
        // Launching an activity with this intent is what hands the deep link to the SDK.
        Robolectric.buildActivity(Activity.class, intent).setup();
        EventTracker.getInstance(app).trackSimpleEvent("after_click");
        assertTrue(flushUntil(() -> !backend.events("after_click").isEmpty() && !backend.events("qg_line_click").isEmpty()));
        // Traced from 123.click: a notification_clicked event with id 123, a qg_line_click event
        // keeping utm_source, and the next tracked event attributed to 123 through lastClkdNotId
        // and notificationId; _lnuid and _lnchid end in the profile as line_uid and
        // line_channel_id.
        assertEquals(123, backend.events("notification_clicked").get(0).getJSONObject("parameters").getLong("notificationId"));
        assertEquals("line", backend.events("qg_line_click").get(0).getJSONObject("parameters").getString("utm_source"));
        JSONObject after = backend.events("after_click").get(0);
        assertEquals(123, after.getLong("lastClkdNotId"));
        assertEquals(123, after.getLong("notificationId"));
        assertEquals("U1", backend.profiles().getString("line_uid"));
        assertEquals("C1", backend.profiles().getString("line_channel_id"));
    }

    private static void sendUserDetails() {
        // Builds the service, creates it and delivers one start command with the get_user_details
        // action, flags 0 and start id 1.
        Robolectric.buildService(NotificationJobIntentService.class, new Intent("get_user_details")).create().startCommand(0, 1);
    }

    @Test
    public void dataTrackingConfigIsKeptAcrossRestartAndRulesTheAdvertisingId() throws Exception {
        // Set before the SDK is initialized; the values must still read back after
        // SdkTestEnv.reset.
        QG.getInstance(app).setDataTrackingConfig(new DataTrackingConfig(true, false));
        SdkTestEnv.reset();
        DataTrackingConfig config = QG.getInstance(app).getDataTrackingConfig();
        assertTrue(config.getCollectLocation());
        assertFalse(config.getCollectAaid());
        initSdk();
        sendUserDetails();
        assertTrue(flushUntil(() -> backend.userDetails().has("deviceInfo")));
        // With collectAaid false the uploaded user details carry no advInfo.
        assertFalse(backend.userDetails().has("advInfo"));
        // The returned config object is changed in place; after another reset collectAaid reads
        // true and the next user details include advInfo.
        config.setCollectAaid(true);
        SdkTestEnv.reset();
        assertTrue(QG.getInstance(app).getDataTrackingConfig().getCollectAaid());
        sendUserDetails();
        assertTrue(flushUntil(() -> backend.userDetails().has("advInfo")));
    }

    @Test
    public void renewMinevelIdSendsUnderNewId() throws Exception {
        initSdk();
        QG qg = QG.getInstance(app);
        String old = qg.getMinevelId();
        qg.renewMinevelId();
        String id = qg.getMinevelId();
        assertNotEquals(old, id);
        // After renewal the user request is made again with the new id as userId.
        assertTrue(idleUntil(() -> requested("GET /user?device=android&appId=example-app&userId=" + id)));
        EventTracker.getInstance(app).trackSimpleEvent("after_renew");
        // A later event must be uploaded in a batch whose userId is the new id.
        assertTrue(flushUntil(() -> backend.uploads().stream().anyMatch(
                u -> u.toString().contains("after_renew") && id.equals(u.opt("userId").toString()))));
    }

    @Test
    public void personalizationServesConfigAndReportsMisses() throws Exception {
        ShadowSystemProperties.override("debug.AIQP_DEVELOPER_MODE", "ENABLE");
        initSdk();
        // Waits until all four personalized configs from the backend are loaded.
        assertTrue(idleUntil(() -> AIQP.getAllPersonalizedConfigs().size() == 4));
        AIQP home = AIQP.getConfigContext("home", false);
        // Configured keys return their values, so the "-" defaults go unused; subtitle is absent
        // and returns the caller's fallback.
        assertEquals("Spring sale", home.getText("title", "-"));
        assertEquals("https://example.com/banner.png", home.getImageUrl("banner", "-"));
        assertEquals("#FFEEDD", home.getColor("background", "-"));
        assertEquals("exampleapp://sale", home.getDeepLink("offer", "-"));
        assertEquals("fallback", home.getText("subtitle", "fallback"));
        // That miss is reported to the backend under configInfo.home, with the key subtitle and
        // its type text.
        assertTrue(idleUntil(() -> !backend.missReports().isEmpty()));
        JSONObject miss = backend.missReports().get(0).getJSONObject("configInfo").getJSONArray("home").getJSONObject(0);
        assertEquals("subtitle", miss.getString("key"));
        assertEquals("text", miss.getString("type"));
    }

    @Test
    public void inboxFetchStatusAndEvents() throws Exception {
        initSdk();
        AtomicBoolean fetched = new AtomicBoolean();
        // The callback gets a success flag and a message; only the flag is kept.
        EventTracker.fetchInbox(app, (ok, message) -> fetched.set(ok));
        assertTrue(idleUntil(fetched::get));
        // The backend's single inbox is returned with the first flag set; once marked READ it is
        // returned only with the second flag set.
        AiqInbox[] unread = EventTracker.getInboxes(true, false, false);
        assertEquals(1, unread.length);
        assertEquals("Welcome", unread[0].title);
        unread[0].setStatus(app, AiqInbox.Status.READ);
        assertEquals(0, EventTracker.getInboxes(true, false, false).length);
        assertEquals(1, EventTracker.getInboxes(false, true, false).length);
        unread[0].logEvent(app, "inbox_opened", null, null, null);
        assertTrue(flushUntil(() -> !backend.events("inbox_opened").isEmpty()));
        // The inbox's own notificationId, 9001, is attached to events logged through it.
        assertEquals(9001, backend.events("inbox_opened").get(0).getJSONObject("parameters").getLong("notificationId"));
    }

    @Test
    public void eachInboxFetchAnswersItsOwnCallback() throws Exception {
        initSdk();
        AtomicBoolean first = new AtomicBoolean();
        AtomicBoolean second = new AtomicBoolean();
        // Two fetches in a row, without waiting between them; each callback must report success.
        EventTracker.fetchInbox(app, (ok, message) -> first.set(ok));
        EventTracker.fetchInbox(app, (ok, message) -> second.set(ok));
        assertTrue(idleUntil(() -> first.get() && second.get()));
    }

    @Test
    public void malformedInboxResponseIsReportedToTheCallback() throws Exception {
        initSdk();
        // Replaces the backend's inbox data with a campaigns array holding a bare string, and the
        // fetch then reports false.
        backend.data().getJSONObject("user").put("inapp", new JSONObject().put("campaigns", new JSONArray().put("x")));
        // AtomicReference starts null, which tells a callback never called apart from one that
        // reported false.
        AtomicReference<Boolean> fetched = new AtomicReference<>();
        EventTracker.fetchInbox(app, (ok, message) -> fetched.set(ok));
        assertTrue(idleUntil(() -> fetched.get() != null));
        assertFalse(fetched.get());
    }

    @Test
    public void webViewBridge() throws Exception {
        EventTracker tracker = initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        // bindWebView registers a JavascriptBridge named aiqMobileSdk on the web view, fetched
        // here through the shadow.
        tracker.bindWebView(webView);
        JavascriptBridge bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("aiqMobileSdk");
        assertEquals("android", bridge.getPlatform());
        assertEquals("7.24.3", bridge.getVersion());
        bridge.nativeEcho("cb1", "{\"a\":1}");
        // Answers go back as JavaScript calls such as aiqMobileSdk.resolveEcho, with the callback
        // id and the payload in backtick strings.
        assertTrue(idleUntil(() -> "aiqMobileSdk.resolveEcho(`cb1`, `{\"a\":1}`);".equals(shadowOf(webView).getLastEvaluatedJavascript())));
        bridge.nativeGetRecommendationByScenario("cb2", "{\"scenarioId\":\"popular\",\"num\":2}");
        assertTrue(idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
                .startsWith("aiqMobileSdk.resolveGetRecommendationByScenario(`cb2`")));
        // The recommendation answer carries the backend's product data, here the Trail shoe item.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Trail shoe"));
        // Events and custom keys from the page arrive as JSON text and are uploaded like native
        // calls; the recommendation fetched above also logged an impression with scenario_id
        // popular.
        bridge.logEvent("{\"eventName\":\"web_event\",\"vts\":3}");
        bridge.setCustomKey("{\"key\":\"tier\",\"value\":\"gold\"}");
        assertTrue(flushUntil(() -> !backend.events("web_event").isEmpty() && backend.profiles().has("tier")));
        assertEquals(3, backend.events("web_event").get(0).getDouble("vts"), 0);
        assertEquals("popular", backend.events("recommendation_impression").get(0).getJSONObject("parameters").getString("scenario_id"));
    }

    @Test
    public void crashIsReportedAndHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before initSdk, so the SDK's crash handler sits above this one and must pass
        // the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        initSdk();
        RuntimeException crash = new RuntimeException("boom");
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.minevel.aiqua.sdk.Worker", "run", "Worker.java", 7)});
        // Calls the installed default handler directly instead of throwing on a thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The exact throwable reaches the earlier handler, and a qg_exception event with msg boom
        // and fatal true is uploaded.
        assertSame(crash, handedOn.get());
        assertTrue(flushUntil(() -> !backend.events("qg_exception").isEmpty()));
        JSONObject params = backend.events("qg_exception").get(0).getJSONObject("parameters");
        assertEquals("boom", params.getString("msg"));
        assertTrue(params.getBoolean("fatal"));
    }

    @Test
    public void appStateDetectorTracksLaunchesAndResumeHook() throws Exception {
        initSdk();
        // The detector follows activity lifecycles: FOREGROUND once an activity is set up,
        // BACKGROUND after it pauses and stops.
        ApplicationStateDetector detector = ApplicationStateDetector.getInstance();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(AppState.FOREGROUND, detector.getState());
        first.pause().stop();
        assertEquals(AppState.BACKGROUND, detector.getState());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Returning from the background counts as a launch, so a second app_launched is uploaded.
        assertTrue(flushUntil(() -> backend.events("app_launched").size() == 2));

        second.pause();
        // With geofencing capability set while paused, resuming makes a new GET /user request; the
        // count taken before resume tells it apart from earlier ones.
        new EndpointRepository(app).setAiqGeofencingCapable(true);
        long before = backend.requests().stream().filter(r -> r.startsWith("GET /user")).count();
        second.resume();
        assertTrue(idleUntil(() -> backend.requests().stream().filter(r -> r.startsWith("GET /user")).count() > before));
        // The answer's fences are registered on another thread, which ends with geofence_updated:
        // waited for, so that this work doesn't create a tracker for the next test.
        assertTrue(flushUntil(() -> !backend.events("geofence_updated").isEmpty()));
    }
}
