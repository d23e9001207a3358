/*
 * Central entry point of the SDK: a process-wide singleton that takes initialization, event
 * tracking, user properties, push payloads, deep links, recommendations and in-app campaigns from
 * the host app and hands each to a collaborator. Initialization stores the app and sender ids in
 * preferences and creates the instance. refreshUserDetails then fetches remote config, whose
 * endpoints go into the shared EndpointRepository and whose callbacks set up recommendations and
 * register the foreground listener. The public track methods all end in trackEvent, which
 * validates the name, adds value, currency and notification attribution, queues the JSON with the
 * DataCollector, logs it locally and may trigger in-app campaigns. Each foreground entry runs
 * trackAppLaunch, which records launch events and fetches user data that updates campaigns,
 * geofences and exit push before the launch in-app triggers run.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;

import com.minevel.aiqua.api.RecommendationScenario;
import com.minevel.aiqua.api.push.PushServiceParams;
import com.minevel.aiqua.geofence.GeofenceManager;
import com.minevel.aiqua.geofence.GeofenceMonitor;
import com.minevel.aiqua.recommendation.RecommendationClient;
import com.minevel.aiqua.recommendation.RecommendationScenarioImpl;
import com.minevel.aiqua.recommendation.RecommendationSource;
import com.minevel.aiqua.sdk.datacollection.DataCollector;
import com.minevel.aiqua.sdk.datatracking.DataTrackerRepo;
import com.minevel.aiqua.sdk.datatracking.DataTrackingConfigStore;
import com.minevel.aiqua.sdk.datatracking.SharedPrefsDataTrackerRepo;
import com.minevel.aiqua.sdk.db.event_string.EventStringDatabase;
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventDatabase;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.aiqua.sdk.model.LoggedEvent;
import com.minevel.aiqua.sdk.notification.NotificationManagerHelper;
import com.minevel.aiqua.sdk.push.PushServiceManager;
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig;
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfigLoader;
import com.minevel.aiqua.sdk.repo.EndpointRepository;
import com.minevel.common.ApplicationStateDetector;
import com.minevel.common.MinevelLogger;
import com.minevel.common.Task;
import com.minevel.common.rest.QueuedRestClient;
import com.minevel.common.rest.RestClient;
import com.syleza.sdk.AIQP;
import com.syleza.sdk.AiqInbox;
import com.syleza.sdk.Completion;
import com.syleza.sdk.CompletionHandler;
import com.syleza.sdk.DataTrackingConfig;

import kotlin.jvm.functions.Function1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

public class EventTracker {

    /**
     * Set by initializeSdk and again by refreshUserDetails from the stored preference; resetSdk
     * writes this value back into preferences after clearing.
     */
    public static String appId;
    /**
     * Set true each time the constructor runs and cleared only by markInitialized.
     */
    static boolean initPending = true;
    /**
     * Cleared whenever trackEvent handles a notification_clicked event.
     */
    static boolean clickPending = false;
    /**
     * Weak so the tracker does not keep the context alive; getOrCreateInstance passes the
     * application context, yet most methods still check for null and return early or return a
     * neutral value.
     */
    private final WeakReference<Context> contextRef;
    private final RestClient restClient;
    private final LoggedEventDatabase loggedEventStore;
    private final EventStringDatabase eventStringStore;
    private final DataCollector dataCollector;
    /**
     * Created lazily by ensureRepository and shared by all instances; no constructor creates it,
     * so every method that touches it calls ensureRepository first.
     */
    private static EndpointRepository repository;
    /**
     * The singleton created by getOrCreateInstance or initializeSdk; it is never set back to null
     * in this class.
     */
    private static EventTracker instance = null;
    /**
     * Created at most once by initInAppManager; trackEvent and hideInAppCampaigns check it for
     * null, while other callers rely on it having been created already.
     */
    private static InAppManager inAppManager;
    private static String senderId;
    /**
     * Static but replaced by each constructor call, so the DataTrackingConfigStore built in
     * updateDataTracking and getDataTrackingConfig wraps the repo of the latest instance.
     */
    private static DataTrackerRepo dataTracker;
    /**
     * Stays null until initRecommendation finds a non-empty recommendation endpoint; until then
     * getRecommendationWithScenarioId answers with null.
     */
    private RecommendationSource recommendationService;
    /**
     * Starts true and is updated only by lifecycleListener; trackEvent skips in-app triggers while
     * it is false.
     */
    private boolean inForeground = true;
    /**
     * Four worker threads used by fetchAndShowInApp to parse campaigns and cache their images away
     * from the main thread.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    // update in-foreground status when app traverse between foreground/background
    private final ApplicationStateDetector.StateListener lifecycleListener = new ApplicationStateDetector.StateListener() {
        @Override
        public void onStateChanged(ApplicationStateDetector.AppState oldState, ApplicationStateDetector.AppState newState) {
            inForeground = newState == ApplicationStateDetector.AppState.FOREGROUND;
            if (newState == ApplicationStateDetector.AppState.FOREGROUND) {
                // Each return to the foreground counts as a launch and refetches user data. The
                // listener only receives states after initRecommendation has registered it.
                trackAppLaunch();
            }
        }
    };

    /**
     * Always builds a QueuedRestClient. Constructing directly also opens the shared databases,
     * replaces the static dataTracker and reinstalls the crash handler.
     */
    public EventTracker(Context context) {
        this(context, new QueuedRestClient());
    }

    private EventTracker(Context context, RestClient restClient) {
        this.contextRef = new WeakReference<>(context);
        this.restClient = restClient;
        initPending = true;

        // Both stores come from getInstance and are opened here, so they are ready before
        // trackEvent or resetSdk use them.
        loggedEventStore = LoggedEventDatabase.getInstance(context);
        loggedEventStore.open();

        eventStringStore = EventStringDatabase.getInstance(context);
        eventStringStore.open();

        // The collector shares this instance's rest client and the event string store; trackEvent
        // and the user property setters feed it.
        dataCollector = new DataCollector(context, restClient, 5, 15, eventStringStore);

        dataTracker = new SharedPrefsDataTrackerRepo(context);

        // Sound cache clearing and channel setup run only on Android O and later, where
        // notification channels exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MediaCache.clearSoundCache(context);
            NotificationManagerHelper.getInstance(context).initChannels();
        }
        // Replaces the process-wide default uncaught exception handler each time an instance is
        // constructed.
        Thread.setDefaultUncaughtExceptionHandler(new MinevelCrashHandler(contextRef.get()));
    }

    /**
     * Uses the application context so the weak reference outlives activities. The refresh flag is
     * passed as refreshUserDetails' cache argument and only on first creation; later calls return
     * the existing instance untouched. getInstance passes true, so the 12-hour throttle applies.
     */
    static EventTracker getOrCreateInstance(Context context, boolean refresh) {
        Context ctx = context.getApplicationContext();
        if (instance == null) {
            instance = new EventTracker(ctx);
            instance.refreshUserDetails(refresh);
        }

        return instance;
    }

    /**
     * Reads a JSON record with time and id stored under key and returns the id only while the
     * record is younger than the window read from windowKey, or windowDefault when unset. Example:
     * window 3600, time 1000, now 4000 gives elapsed 3000, so the id is returned; at now 4700
     * elapsed is 3700 and the result is null. Returns null when nothing is stored or the JSON is
     * malformed, and 0 when the context is gone.
     */
    private Long getRecentNotificationId(String key, String windowKey, long windowDefault) {
        Context context = contextRef.get();
        if (context == null) {
            return 0L;
        }

        Long recentNotificationId = null;
        SharedPreferences preferences = BundleUtil.getPreferences(context);
        String recentNotificationJsonString = preferences.getString(key, "");

        // No notification has been attributed
        if ("".equals(recentNotificationJsonString)) return recentNotificationId;

        try {
            long windowSeconds = BundleUtil.getPreferences(context).getLong(windowKey, windowDefault);
            JSONObject jsonObject = new JSONObject(recentNotificationJsonString);
            // A record without time counts as stored at second 0, so it is attributed only if the
            // window exceeds the current time in seconds.
            long time = jsonObject.optLong("time", 0);
            long now = BundleUtil.currentTimeSeconds();
            long elapsed = now - time;

            if (elapsed < windowSeconds) {
                // A record without an id yields 0 rather than null.
                recentNotificationId = jsonObject.optLong("id");
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "JSONException in getting the notification id from preferences");
        }
        return recentNotificationId;
    }

    /**
     * Starts the state detector in FOREGROUND, unlike initializeWithApplication, which starts it
     * in BACKGROUND; it neither stores ids nor creates the tracker.
     */
    public static void initForeground(Application app) {
        ApplicationStateDetector.initialize(app, ApplicationStateDetector.AppState.FOREGROUND);
        initInAppManager(app);
    }

    /**
     * A null sender id is replaced by a fixed default string. The repository must exist before the
     * sub type and version are written, hence ensureRepository first.
     */
    public static void initializeWithApplication(Application context, String appId, String senderId) {
        final String resolvedSenderId = senderId == null ? "YOUR_FCM_SENDER_ID" : senderId;
        ApplicationStateDetector.initialize(context, ApplicationStateDetector.AppState.BACKGROUND);
        initInAppManager(context);
        ensureRepository(context);
        repository.setSdkSubType("android");
        repository.setSdkSubVersion(BundleUtil.getSdkVersion());
        initializeSdk(context.getApplicationContext(), appId, resolvedSenderId);

    }

    public static void fetchInbox(Context context, AiqInbox.FetchCallback fetchCallback) {
        AiqInbox.fetchInboxMessages(context, fetchCallback);
    }

    /**
     * Stores the ids both in static fields and in preferences, because refreshUserDetails and
     * resetSdk read them back from preferences and statics respectively. Push storage is switched
     * off on every initialization, so enablePushStorage only lasts when called afterwards.
     */
    private static void initializeSdk(Context context, String appId, String senderId) {
        EventTracker.appId = appId;
        EventTracker.senderId = senderId;
        BundleUtil.setStringPreference("appId", appId, context);
        BundleUtil.setStringPreference("senderId", senderId, context);
        BundleUtil.setBooleanPreference("pushNotificationStorageEnabled", false, context);

        if (instance == null) {
            MinevelLogger.d("Inside initializeSdk : qg object is null creating new object");
            instance = new EventTracker(context);
        } else {
            MinevelLogger.d("Inside initializeSdk : qg object is not null");
        }

        // Expired logged events are purged once per initialization.
        instance.loggedEventStore.deleteExpired();

        // -1 marks a window never stored, so the defaults of one hour for views and 24 hours for
        // clicks are written once and a value set by the app survives later initializations.
        if (BundleUtil.getLongPreference(context, "attributionWindow", -1) == -1) {
            instance.setAttributionWindow(3600);
        }
        if (BundleUtil.getLongPreference(context, "clickAttributionWindow", -1) == -1) {
            instance.setClickAttributionWindow(86400);
        }
        // false bypasses the 12-hour throttle in refreshUserDetails, so each SDK initialization
        // starts a user-details refresh and a remote config fetch.
        instance.refreshUserDetails(false);

    }

    /**
     * Same flow as initializeWithApplication, but the caller sets sub type and version, and
     * neither the state detector nor the in-app manager is touched.
     */
    public static void initializeWithUser(Context context, String user, String version, String appId, String senderId) {
        final String resolvedSenderId = senderId == null ? "YOUR_FCM_SENDER_ID" : senderId;
        ensureRepository(context);
        repository.setSdkSubType(user);
        repository.setSdkSubVersion(version);
        initializeSdk(context, appId, resolvedSenderId);
    }

    /**
     * Copies the five endpoints from the fetched config into the shared repository; clearUserData
     * is its counterpart that nulls them when the fetch fails.
     */
    private void applyRemoteConfig(RemoteConfig remoteConfig) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        ensureRepository(context);
        repository.setDbackEndpoint(remoteConfig.getEndpoints().getDback());
        repository.setUserEndpoint(remoteConfig.getEndpoints().getUser());
        repository.setRecommendationEndpoint(remoteConfig.getEndpoints().getRecommendation());
        repository.setPersonalizationEndpoint(remoteConfig.getEndpoints().getPersonalization());
        repository.setCreativeStudioEndpoint(remoteConfig.getEndpoints().getCstudio());
    }

    /**
     * Runs from both remote config callbacks. Each run with a non-empty recommendation endpoint
     * builds a new RecommendationClient; otherwise the previous source, null at first, remains.
     */
    private void initRecommendation(String appId, Long minevelId) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        ensureRepository(context);
        String recommendationUrl = repository.getRecommendationEndpoint();
        if (!BundleUtil.isNonEmpty(recommendationUrl)) {
            MinevelLogger.w("recommendation url is invalid");
        } else {
            recommendationService = new RecommendationClient(recommendationUrl, appId, minevelId, restClient);
        }
        // An exception from AIQP.initialize is only logged, so inbox loading and listener
        // registration still happen.
        try {
            AIQP.initialize(context.getApplicationContext());
        } catch (Exception e) {
            MinevelLogger.e(e, "Exception in initializing sdk");
        }
        AiqInbox.loadInboxes(context);
        ApplicationStateDetector applicationStateDetector =
                ApplicationStateDetector.getInstance();

        // The launch is tracked here only when addListener returns true and the detector already
        // reports FOREGROUND; later foreground transitions reach trackAppLaunch through
        // lifecycleListener.
        if (applicationStateDetector.addListener(lifecycleListener)) {
            if (applicationStateDetector.getState() == ApplicationStateDetector.AppState.FOREGROUND) {
                trackAppLaunch();
            }
        }



    }

    @Deprecated
    private void sendJsonArrayEvents(String eventName, Set<JSONArray> jsonArrays, boolean doAttribution) {
        try {
            for (JSONArray jArray : jsonArrays) {
                for (int i = 0; i < jArray.length(); i++) {
                    trackEvent(eventName, jArray.getJSONObject(i), null, null, doAttribution);
                }
            }
        } catch (JSONException e) {
            Log.e(EventTracker.class.getSimpleName(), "", e);
        }
    }

    /**
     * Core of all tracking: validates the name, builds the payload sent through the collector,
     * stores a local LoggedEvent and may trigger in-app campaigns. Nothing is recorded when the
     * context is gone or the name is invalid.
     */
    private void trackEvent(String eventName, JSONObject params, Double value, String currencyCode, boolean doAttribution) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        try {
            if (!isValidEventName(eventName)) return;
            if ("notification_clicked".equalsIgnoreCase(eventName)) {
                clickPending = false;
            }
            JSONObject result = new JSONObject();
            result.put("eventName", eventName);
            // A null value leaves vts out, since org.json removes a key put with null; the same
            // holds for a null params under parameters below.
            result.put("vts", value);

            // Check CurrencyCode
            // Only a code of exactly three characters is sent. For example, "USD" is kept and "US"
            // is silently dropped; the event itself is still tracked.
            if (currencyCode != null && currencyCode.length() == 3) {
                result.put("vtsCurr", currencyCode);
            }

            result.put("parameters", params);

            // Attribution fields are added only when doAttribution is true; conversion rows from
            // sendJsonArrayEvents may pass false.
            Long notificationId = getLastNotificationId();
            // dripPush marks a view-attributed notification whose id equals the stored dp
            // preference. Example: last notification 42 seen within the window and dp 42 give both
            // dripPush true and notificationId 42.
            if (notificationId != null && BundleUtil.getLongPreference(context, "dp", 0) == notificationId && doAttribution) {
                result.put("dripPush", true);
            }
            if (notificationId != null && doAttribution) {
                result.put("notificationId", notificationId);
            }
            Long lastClickNotificationId = getLastClickNotificationId();
            if (lastClickNotificationId != null && doAttribution) {
                result.put("lastClkdNotId", lastClickNotificationId);
            }

            // The enriched result goes to the collector, while the local LoggedEvent below keeps
            // only name, time and the raw params.
            collectJson(result);

            LoggedEvent eventToSave = new LoggedEvent(eventName, System.currentTimeMillis(), params);
            loggedEventStore.insertEvent(eventToSave);
            // trimOverflow runs after every insert so the local event store stays within its own
            // limit.
            loggedEventStore.trimOverflow();

            // Launch events are kept out of in-app triggering here because trackAppLaunch triggers
            // them itself once user data has been fetched.
            boolean internalEvent = eventName.equalsIgnoreCase("app_launched") ||
                    eventName.equalsIgnoreCase("first_app_launched");

            // remove inApp trigger from internal events
            if (inAppManager != null && !internalEvent && inForeground) {
                inAppManager.triggerEvent(eventName, params);
            }
            MinevelLogger.d(result.toString());

        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in sending events");
        }
    }

    /**
     * Runs after each successful user fetch. Push campaigns always go to PushBooster; the first
     * exit push is stored only when none is stored yet and the payload holds an exit-push object,
     * so a stored one is not replaced. Any exception is logged and swallowed.
     */
    private void handleExitPush(JSONObject userDetails) {
        try {
            Context context = contextRef.get();
            if (context == null) {
                MinevelLogger.d("Skip handling remote message due to lost of context.");
                return;
            }

            ensureRepository(context);

            String exitPush = repository.getFirstExitPush();
            PushBooster.handlePushCampaigns(context, userDetails);

            if (exitPush.isEmpty() && userDetails.has("exit-push")) {
                JSONObject firstExitPush = userDetails.optJSONObject("exit-push");

                MinevelLogger.d("First exit push message: %s", firstExitPush);

                if (firstExitPush != null) {
                    repository.setFirstExitPush(firstExitPush.toString());
                }
            }
        } catch (Exception e) {
            MinevelLogger.d(e, "Exception in fetch/add first exit push");
        }
    }

    /**
     * Each flag admits inboxes of that status; all three false gives an empty array. The static
     * inbox map is read under the AiqInbox class lock and the result is a separate array.
     */
    public static AiqInbox[] getInboxes(boolean unread, boolean read, boolean deleted) {
        List<AiqInbox> inboxList = new ArrayList<>();
        synchronized (AiqInbox.class) {
            for (AiqInbox aiqInbox : AiqInbox.inboxes.values()) {
                if ((unread && aiqInbox.status == AiqInbox.Status.UNREAD) ||
                        (read && aiqInbox.status == AiqInbox.Status.READ) ||
                        (deleted && aiqInbox.status == AiqInbox.Status.DELETED)
                ) {
                    inboxList.add(aiqInbox);
                }
            }
        }
        AiqInbox[] inboxes = new AiqInbox[inboxList.size()];
        inboxList.toArray(inboxes);
        return inboxes;
    }

    /**
     * Builds a fresh location provider and monitor on each call; the capability result is passed
     * on to fetchUserData.
     */
    private Boolean checkGeofence(Context context) {
        LocationProvider locationProvider = new LocationProvider(context);
        GeofenceMonitor geofenceMonitor = new GeofenceMonitor(context, locationProvider);
        return geofenceMonitor.updateGeofencingCapability();
    }

    public static boolean isTestMode() {
        return false;
    }

    /**
     * Makes sure the in-app manager exists, then asks it to replay the given activity's lifecycle.
     */
    public static void attachActivity(Activity activity) {
        initInAppManager(activity.getApplication());
        inAppManager.replayActivityLifecycle(activity);
    }

    /**
     * Creates the manager only once; later calls with another Application keep the first manager.
     */
    private static void initInAppManager(Application app) {
        if (inAppManager != null) {
            return;
        }

        inAppManager = InAppManager.getInstance(app);
    }

    /**
     * Null becomes JSONObject.NULL so the property is cleared explicitly. Values that
     * isJsonPrimitive rejects are dropped silently.
     */
    private <E> void putUserProperty(String key, E value) {
        // gcmId is reserved and rejected with an error log instead of being collected.
        if ("gcmId".equals(key)) {
            MinevelLogger.e("Keys cannot be %s", "gcmId");
            return;
        }

        if (value == null) {
            collectData(key, JSONObject.NULL);
        } else if (BundleUtil.isJsonPrimitive(value)) {
            collectData(key, value);
        }
    }

    /**
     * Creates the tracker on first use with the cached, throttled refresh.
     */
    public static EventTracker getInstance(Context context) {
        return getOrCreateInstance(context, true);
    }

    /**
     * Nulls the five endpoints stored in the repository; it runs when the remote config fetch
     * fails, after initRecommendation has already used the old recommendation endpoint.
     */
    private void clearUserData() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        ensureRepository(context);
        repository.setDbackEndpoint(null);
        repository.setUserEndpoint(null);
        repository.setRecommendationEndpoint(null);
        repository.setPersonalizationEndpoint(null);
        repository.setCreativeStudioEndpoint(null);
    }

    /**
     * No-op when the repository already exists or the context is null; callers passing a live
     * context can rely on repository being non-null afterwards.
     */
    private static void ensureRepository(Context context) {
        if (context != null && repository == null) {
            repository = new EndpointRepository(context);
        }
    }

    /**
     * True only when the JSON has a source equal to QG ignoring case; a missing source gives an
     * empty string and malformed JSON gives false.
     */
    public static boolean isQgSource(String data) {
        try {
            JSONObject message = new JSONObject(data);
            return message.optString("source").equalsIgnoreCase("QG");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Sets the maximum number of inbox records kept.
     */
    public static void setInboxRecordLimit(int limit) {
        AiqInbox.recordLimit = limit;
    }

    /**
     * Only starts the asynchronous push setup.
     */
    public static void initPreferences(Context context) {
        BundleUtil.initPushAsync(context);
    }

    /**
     * Rejects null, names with a dot and names over 64 characters. Example: purchase.done fails on
     * the dot; a 64-character name passes and a 65-character one does not. The empty string
     * passes.
     */
    private boolean isValidEventName(String eventName) {
        if (eventName == null) return false;
        if (eventName.contains(".")) {
            MinevelLogger.e("eventName should not contain \".\" ");
            return false;
        }
        if (eventName.length() > 64) {
            MinevelLogger.e("eventName should be maximum of 64 characters");
            return false;
        }
        return true;
    }

    @Deprecated
    public static void resetSdkInstance(Context context) {
        instance.resetSdk();
    }

    /**
     * Returns null when the context is gone; otherwise the user id kept by BundleUtil.
     */
    private Long fetchMinevelId() {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        return BundleUtil.getUserId(contextRef.get());
    }

    /**
     * Click attribution reads the lastClickNotification record with a 24-hour default window.
     */
    private Long getLastClickNotificationId() {
        return getRecentNotificationId("lastClickNotification", "clickAttributionWindow", 24 * 60 * 60);
    }

    /**
     * View attribution reads the lastNotification record with a one-hour default window.
     */
    private Long getLastNotificationId() {
        return getRecentNotificationId("lastNotification", "attributionWindow", 60 * 60);
    }

    /**
     * A zero firstLaunchTime means no launch was recorded yet: the current time in milliseconds is
     * stored and first_app_launched is tracked before app_launched. The in-app triggers wait for
     * fetchUserData so that campaigns are updated first.
     */
    private void trackAppLaunch() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        long firstLaunchTime = BundleUtil.getLongPreference(context, "firstLaunchTime", 0);
        if (firstLaunchTime == 0) {
            BundleUtil.setLongPreference("firstLaunchTime", System.currentTimeMillis(), context);
            trackSimpleEvent("first_app_launched");
        }

        trackSimpleEvent("app_launched");

        ErrorReporter.startSession(context);
        BundleUtil.initPushAsync(context);
        collectData("sdkVersion", BundleUtil.getSdkVersion());

        Boolean geofenceEnabled = checkGeofence(context);
        fetchUserData(true, geofenceEnabled, new Task() {
            @Override
            public void execute() {
                boolean firstLaunchMatched = false;
                // inAppManager is non-null here because fetchUserData calls initInAppManager
                // before fetching. first_app_launched is offered to in-app only once per
                // repository, and app_launched is triggered only when that first-launch trigger
                // did not match.
                ensureRepository(context);

                if (!repository.getFirstLaunchInAppMatched()) {
                    firstLaunchMatched = inAppManager.triggerEvent("first_app_launched", null);
                    repository.markFirstLaunchInAppMatched();
                }

                if (!firstLaunchMatched) {
                    inAppManager.triggerEvent("app_launched", null);
                }
            }
        });
    }

    /**
     * Get RecommendationScenario instance of specified scenarioId
     */
    public RecommendationScenario getRecommendationScenario(String scenarioId) {
        // The scenario wraps whatever source exists now, which is null until initRecommendation
        // has built a client.
        return new RecommendationScenarioImpl(
                scenarioId,
                recommendationService);
    }

    public void deleteNotificationAtIndex(int index) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // The index is passed to NotificationStorage without range checks.
        NotificationStorage.removeStoredNotification(context, index);
    }

    public void setAttributionWindow(long seconds) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // Zero or negative seconds fall back to one hour; for example -5 stores 3600.
        if (seconds <= 0) {
            MinevelLogger.w("Invalid attribution window. Use default value instead");
            seconds = 3600;
        }
        BundleUtil.setLongPreference("attributionWindow", seconds, context);
    }

    public void showInAppCampaigns(Activity activity) {
        // Requires inAppManager to exist already; it is not created here.
        inAppManager.addHiddenActivity(activity);
    }

    public void fetchAndShowInApp(final Activity activity, final JSONObject object) {
        // Parsing and image caching run on the executor; display is posted to the activity's UI
        // thread. Any throwable, including a parse failure, is reported as a qg_exception event
        // and nothing is shown.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final InAppContent campaign = InAppContent.fromJson(object);
                    inAppManager.cacheCampaignImages(campaign);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inAppManager.showCampaign(activity, campaign, true);
                        }
                    });
                } catch (Throwable t) {
                    MinevelLogger.d(t, "Failed to fetch resources");
                    trackException(BundleUtil.buildErrorJson(activity, new Exception("Failed to fetch resources.", t)));
                }
            }
        });
    }

    /**
     * Set attribution window for notification clicks.
     * If duration <= 0, the click attribution window is reset to the default 24 hours.
     *
     * @param duration set attribution windows in seconds for notification click.
     */
    public void setClickAttributionWindow(long duration) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        if (duration <= 0) {
            MinevelLogger.w("Invalid attribution window. Use default value instead");
            duration = 24 * 60 * 60;
        }
        BundleUtil.setLongPreference("clickAttributionWindow", duration, context);
    }

    /**
     * Expects aiqua_attr as id.click. Example: 12345.click stores click and notification times for
     * 12345 and tracks notification_clicked with notificationId 12345; 12345.view, a missing part
     * or a blank id returns. abc.click throws NumberFormatException and returns. Each return also
     * skips the qg_line_click event below.
     */
    protected void handleLineAttribution(Uri uri) {
        try {
            String attr = uri.getQueryParameter("aiqua_attr");
            if (attr == null || attr.trim().isEmpty()) {
                return;
            }
            // split takes a regular expression, so the dot is escaped; parts beyond the second are
            // ignored.
            String[] attrList = attr.split("\\.");
            if (attrList.length < 2) {
                return;
            }
            String id = attrList[0];
            if (id.trim().isEmpty()) {
                return;
            }
            String action = attrList[1];
            if (!action.equalsIgnoreCase("click")) {
                return;
            }
            long notificationId = Long.parseLong(id);
            if (contextRef.get() != null) {
                BundleUtil.saveLastClickTime(contextRef.get(), notificationId);
                BundleUtil.saveLastNotificationTime(contextRef.get(), notificationId);
            }
            JSONObject param = new JSONObject().put("notificationId", notificationId);
            trackEventWithParams("notification_clicked", param);
        } catch (JSONException e) {
            MinevelLogger.d(e, "error in handle Line URL");
            return;
        } catch (NumberFormatException e) {
            MinevelLogger.d(e, "Notification ID can not be converted to long");
            return;
        }

        try {
            // Records the full URL plus every non-blank UTM parameter listed in
            // PushTypes.UTM_PARAMS; reached only when the click was attributed above.
            JSONObject urlParamJson = new JSONObject();
            // track direct link access
            urlParamJson.put("url", uri.toString());
            String param;
            // track utm links access
            for (String utmParam : PushTypes.UTM_PARAMS) {
                param = uri.getQueryParameter(utmParam);
                if (param != null && !param.trim().isEmpty()) {
                    urlParamJson.put(utmParam, param);
                }
            }
            trackEventWithParams("qg_line_click", urlParamJson);
        } catch (JSONException e) {
            MinevelLogger.d(e, "error in handle Line URL");
        }

    }

    /**
     * Exposes the SDK to the JavaScript of the given web view under the name "aiqMobileSdk".
     *
     * @param webView the web view to bind to
     */
    public void bindWebView(WebView webView) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        JavascriptBridge.register(context, webView, "aiqMobileSdk");
    }

    public void updateDataTracking(DataTrackingConfig dataTrackingConfig) {
        // Each call wraps the static dataTracker in a new store; getDataTrackingConfig reads
        // through the same repo.
        DataTrackingConfigStore trackingConfigStore = new DataTrackingConfigStore(dataTracker);
        trackingConfigStore.setConfig(dataTrackingConfig);
    }

    /**
     * On success campaigns, geofence config and exit push are updated in that order, then
     * onSuccess runs. On failure the error is only logged and onSuccess is not called, so
     * trackAppLaunch's in-app triggers are skipped.
     */
    public void fetchUserData(final Boolean isForegroundCall, final Boolean geofenceCapable,
                              final Task onSuccess) {
        Context context = this.contextRef.get();
        if (context == null) {
            return;
        }
        final Application application = (Application) context.getApplicationContext();

        initInAppManager(application);

        UserServerClient userServerClient = new UserServerClient(application, restClient);
        userServerClient.fetchUser(isForegroundCall, geofenceCapable, new Function1<JSONObject, Unit>() {
            public Unit invoke(JSONObject userDetails) {
                inAppManager.updateCampaigns(userDetails);
                GeofenceManager geofenceManager = new GeofenceManager(application);
                geofenceManager.applyGeofenceConfig(userDetails);
                handleExitPush(userDetails);
                if (onSuccess != null) {
                    onSuccess.execute();
                }
                return null;
            }
        }, new Function1<Throwable, Unit>() {
            public Unit invoke(Throwable error) {
                MinevelLogger.e("User server fetching error %s, using cache data", error);
                return null;
            }
        });


    }

    public void trackEventWithValue(String eventName, double value) {
        trackEventWithCurrency(eventName, null, value, null);
    }

    public void trackEventWithValueCurrency(String eventName, double value, String currencyCode) {
        trackEventWithCurrency(eventName, null, value, currencyCode);
    }

    public void trackRecommendationClicked(String senarioId, long modelId, String productId,
                                           String recommendationId) {
        // modelId must be positive and the three strings non-empty; otherwise only a debug log is
        // written and no event is tracked.
        if (!BundleUtil.isNonEmpty(senarioId) || modelId <= 0
                || !BundleUtil.isNonEmpty(productId)
                || !BundleUtil.isNonEmpty(recommendationId)) {
            MinevelLogger.d("Recommendation Clicked: invalid parameters");
        } else {
            try {
                JSONObject properties = new JSONObject();
                properties.put("scenario_id", senarioId)
                        .put("model_id", modelId)
                        .put("product_id", productId)
                        .put("recommendation_id", recommendationId);

                instance.trackEventWithParams("recommendation_clicked", properties);
            } catch (JSONException e) {
                MinevelLogger.d(e, "Error Logging Recommendation Clicked");
            }
        }
    }

    public <E> void collectData(String key, E value) {
        // Sets one profile key on the collector; putUserProperty routes here after its own checks.
        dataCollector.setProfile(key, value);
    }

    /**
     * When no source exists, completions gets null. The impression is tracked before the
     * handler runs.
     */
    public void getRecommendationWithScenarioId(String senarioId, String productId, JSONObject customFileter,
                                                final CompletionHandler completions)
            throws JSONException {
        // The source is read once into a local so the whole call uses one client even if
        // initRecommendation replaces it meanwhile.
        RecommendationSource source = recommendationService;
        if (source == null) {
            MinevelLogger.w("getRecommendationWithScenarioId() called while Nimbus SDK is initializing or recommendation url is invalid");
            completions.onComplete(null);
            return;
        }
        source.getRecommendation(senarioId, productId, customFileter, new Function1<JSONObject, Unit>() {
            @Override
            public Unit invoke(JSONObject response) {
                trackRecommendationImpression(response);
                completions.onComplete(response);
                return null;
            }
        });
    }


    /**
     * To get Recommendation
     *
     * @param senarioId     senarioId of particular Recommendation
     * @param customFileter filters which will apply on Recommendation
     * @param completions   on completion return array of recommendation
     */
    @Deprecated
    public void getRecommendationLegacy(String senarioId, JSONObject customFileter,
                                        final Completion completions)
            throws JSONException {

        // Passes no product id and converts the response to its items array, or to an empty array
        // when the response is null or has no items.
        getRecommendationWithScenarioId(senarioId, null, customFileter, new CompletionHandler() {
            @Override
            public void onComplete(JSONObject response) {
                JSONArray recommendations = new JSONArray();
                if (response != null && response.has("items"))
                    recommendations = response.optJSONArray("items");
                completions.onComplete(recommendations);
            }
        });
    }

    public void trackEventWithParams(String eventName, JSONObject params) {
        trackEventWithCurrency(eventName, params, null, null);
    }

    public void getRecommendation(String senarioId, JSONObject customFileter,
                                  final CompletionHandler completions)
            throws JSONException {
        getRecommendationWithScenarioId(senarioId, null, customFileter, completions);
    }

    public void trackEventAtValue(String eventName, JSONObject parameters, Double valueToSum) {
        trackEventWithCurrency(eventName, parameters, valueToSum, null);
    }

    public void trackEventWithCurrency(String eventName, JSONObject params, Double value, String currencyCode) {
        // Every public tracking variant ends here with attribution turned on.
        trackEvent(eventName, params, value, currencyCode, true);
    }

    @Deprecated
    public void trackConversion(String eventName, JSONObject params, Double value, String currencyCode, String customConversionName, boolean applyAttribution) {
        // Does nothing unless params holds at least one array of flat objects. The main event is
        // tracked with arrays stringified; each array element then becomes its own event named
        // qg_cvt_ plus the event name, or the custom name when non-empty. Example: purchase with
        // items [{sku a},{sku b}] and total 5 tracks purchase once and qg_cvt_purchase twice. A
        // prefixed name over 64 characters is rejected by isValidEventName.
        if (hasOnlyValidArrays(params)) {
            Pair<JSONObject, Set<JSONArray>> pair =
                    splitArrayValues(params);
            trackEventWithCurrency(eventName, pair.first, value, currencyCode);
            String conversionName = "qg_cvt_" + eventName;
            conversionName = (customConversionName != null && !customConversionName.equals("")) ? customConversionName : conversionName;
            sendJsonArrayEvents(conversionName, pair.second, applyAttribution);
        }
    }

    /**
     * Ids come from preferences, so initializeSdk must have stored them; with either missing it
     * logs and stops. With cache true, a refresh within 43200 seconds, 12 hours, of the last one
     * returns early. Example: last 1000, now 40000 gives 39000, so it returns; at now 45000 it
     * proceeds.
     */
    public void refreshUserDetails(boolean cache) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        final String appId = BundleUtil.getPreferences(context).getString("appId", "");
        final String senderId = BundleUtil.getPreferences(context).getString("senderId", "");
        if ("".equals(senderId) || "".equals(appId)) {
            MinevelLogger.d("Please call initializeSdk function in onCreate() method");
            return;
        }
        // Push is configured from the sender id on every call that gets past the id check, even
        // when the throttle returns below.
        PushServiceParams params = new PushServiceParams.Builder()
                .enableFcm(senderId)
                .build();

        PushServiceManager.configure(params);
        EventTracker.appId = appId;
        EventTracker.senderId = senderId;

        MinevelLogger.i("%s: %s\n %s: %s\n %s: %s\n", "appId", appId, "minevelId", fetchMinevelId(), "senderId", EventTracker.senderId);

        if (cache) {
            SharedPreferences prefs = BundleUtil.getPreferences(context);
            long lastTime = prefs.getLong("lastGetUserDetailsTime", 0);

            if (BundleUtil.currentTimeSeconds() - lastTime < 43200) {
                return;
            }
        }
        BundleUtil.startUserDetailsService(context);
        // The timestamp is written before the fetch completes, so a failed fetch still counts
        // toward the throttle.
        BundleUtil.setLongPreference("lastGetUserDetailsTime", BundleUtil.currentTimeSeconds(), context);

        // init remote config
        RemoteConfigLoader loader = new RemoteConfigLoader(
                getRemoteConfigBase(context),
                appId,
                restClient);

        loader.fetch(new Function1<RemoteConfig, Unit>() {
            @Override
            public Unit invoke(RemoteConfig remoteConfig) {
                applyRemoteConfig(remoteConfig);
                initRecommendation(appId, fetchMinevelId());

                Context ctx = contextRef.get();

                if (ctx != null) {
                    PushBooster.applyRemoteConfig(ctx, remoteConfig);
                }

                return null;
            }
        }, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                MinevelLogger.e(throwable, "Error fetching remote config");
                // init recommendation forcefully
                initRecommendation(appId, fetchMinevelId());
                clearUserData();
                return null;
            }
        });

    }

    /**
     * The host app may name another remote config base in its manifest's application meta-data
     * "com.syleza.sdk.remote_config_url".
     */
    private static String getRemoteConfigBase(Context context) {
        // Falls back to the built-in base when the meta-data is absent, lacks the key or cannot be
        // read.
        String base = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            base = metaData == null ? null : metaData.getString("com.syleza.sdk.remote_config_url");
        } catch (PackageManager.NameNotFoundException e) {
            MinevelLogger.d(e, "Cannot read application meta-data");
        }
        return base == null ? "https://config.service.example/mobile" : base;
    }

    /**
     * String payloads are hybrid messages handled by handleQgMessage. Other payloads are first
     * cast to a Map; a non-Map fails the cast, the throwable is swallowed and
     * PushServiceManager.toDataMap converts it instead. Returns false for null, a lost context or
     * a payload that cannot be converted.
     */
    public boolean handlePushMessage(Object payload) {
        if (payload == null) {
            return false;
        }
        Context context = contextRef.get();
        if (context == null) {
            MinevelLogger.d("Skip handling remote message due to lost of context.");

            return false;
        }
        if (payload instanceof String) {
            return handleQgMessage((String) payload);
        }

        Map<String, String> nativeMessage = null;

        try {
            nativeMessage = (Map<String, String>) payload;
        } catch (Throwable e) {
        }

        if (nativeMessage == null) {
            nativeMessage = PushServiceManager.toDataMap(payload);
        }

        if (nativeMessage != null) {
            PushMessageRouter router = new PushMessageRouter(context);
            return router.handleNativeMessage(nativeMessage);
        }

        return false;
    }

    /**
     * Each element must be a JSONObject whose values are neither objects nor arrays; an empty
     * array passes. Example: [{sku a}] passes, while [1] and [{tags [x]}] fail.
     */
    public boolean isValidJsonArray(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Object val = jsonArray.get(i);
                if (!(val instanceof JSONObject)) {
                    return false;
                }
                if (!hasOnlyPrimitiveValues((JSONObject) val)) {
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(EventTracker.class.getSimpleName(), "", e);
            return false;
        }
        return true;
    }

    public void setDayOfBirth(int dayOfBirth) {
        putUserProperty("day_of_birth", dayOfBirth);
    }

    /**
     * Each flag is stored only when its parameter is present; parseBoolean maps anything but true,
     * in any case, to false. When both parameters are true, line_uid and line_channel_id are
     * overwritten with empty strings; with one missing they stay, since parseBoolean of null is
     * false.
     */
    protected void handleLineNotFollower(Uri uri) {
        String lineNotFollowerParameter = uri.getQueryParameter("aiq_id_line_not_follower");
        if (lineNotFollowerParameter != null) {
            collectData("line_not_follower", Boolean.parseBoolean(lineNotFollowerParameter));
        }
        String qgNotFollowerParameter = uri.getQueryParameter("qg_not_follower");

        if (qgNotFollowerParameter != null) {
            collectData("qg_not_follower", Boolean.parseBoolean(qgNotFollowerParameter));
        }
        if (Boolean.parseBoolean(lineNotFollowerParameter) && Boolean.parseBoolean(qgNotFollowerParameter)) {
            collectData("line_uid", "");
            collectData("line_channel_id", "");
        }

    }

    /**
     * Attribution is processed only when handleLineLogin found both login parameters non-blank;
     * the not-follower flags are checked for every link.
     */
    public void handleDeepLink(String link) {
        Uri uri = Uri.parse(link);
        if (uri == null) {
            return;
        }

        if (handleLineLogin(uri)) {
            handleLineAttribution(uri);
        }
        handleLineNotFollower(uri);
    }

    /**
     * Checks whether the payload is a message this SDK can handle.
     *
     * @param payload containing notification payload
     */
    public boolean isQgMessage(Object payload) {
        // Same dispatch as handlePushMessage, but asks the router whether it can handle the
        // message instead of handling it.
        if (payload == null) {
            return false;
        }

        Context context = contextRef.get();
        if (context == null) {
            return false;
        }

        if (payload instanceof String) {
            PushMessageRouter router = new PushMessageRouter(context);
            return router.canHandleHybridMessage((String) payload);
        }

        Map<String, String> nativeMessage = null;
        try {
            nativeMessage = (Map<String, String>) payload;
        } catch (Throwable e) {
        }

        if (nativeMessage == null) {
            nativeMessage = PushServiceManager.toDataMap(payload);
        }

        if (nativeMessage != null) {
            PushMessageRouter router = new PushMessageRouter(context);
            return router.canHandleNativeMessage(nativeMessage);
        }

        return false;
    }

    /**
     * Only the top level is checked: any nested object or array fails, and an empty object passes.
     */
    public boolean hasOnlyPrimitiveValues(JSONObject json) {
        try {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object val = json.get(key);
                if (val instanceof JSONObject || val instanceof JSONArray) {
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(EventTracker.class.getSimpleName(), "", e);
            return false;
        }
        return true;
    }

    public void setMonthOfBirth(int monthOfBirth) {
        putUserProperty("month_of_birth", monthOfBirth);
    }

    public void setMaxNumStoredNotifications(long num) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // Stored as given, without range checks.
        BundleUtil.setLongPreference("maxNumStoredNotifications", num, context);
    }

    public <E> void setUserProperty(String key, E value) {
        putUserProperty(key, value);
    }

    /**
     * Both parameters must be present and non-blank after trimming; the trimmed values are stored,
     * and true lets handleDeepLink go on to attribution.
     */
    protected boolean handleLineLogin(Uri uri) {
        String lineUidParameter = uri.getQueryParameter("_lnuid");
        String lineChannelIdParameter = uri.getQueryParameter("_lnchid");
        if (lineUidParameter != null && lineChannelIdParameter != null) {

            String lineUid = lineUidParameter.trim();
            String channelId = lineChannelIdParameter.trim();

            if (!lineUid.isEmpty() && !channelId.isEmpty()) {
                collectData("line_uid", lineUid);
                collectData("line_channel_id", channelId);
                return true;
            }

        }
        return false;
    }

    /**
     * To Push data manually.
     *
     * @param data containing notification payload
     */
    public boolean handleQgMessage(String data) {
        if (data == null) {
            return false;
        }

        Context context = contextRef.get();
        if (context == null) {
            MinevelLogger.d("Skip handling remote message due to lost of context.");
            return false;
        }
        // A new router is built per call with the current context.
        PushMessageRouter router = new PushMessageRouter(context);
        return router.handleHybridMessage(data);
    }

    /**
     * Checks that the object holds at least one array, that every array holds only flat objects
     * and that no value is an object.
     */
    public boolean hasOnlyValidArrays(JSONObject params) {
        // Example: {total 5} fails for lack of an array, {items [{sku a}]} passes, and the same
        // with an extra object value fails on that object.
        boolean hasArray = false;
        try {
            Iterator<String> iter = params.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object val = params.get(key);
                if (val instanceof JSONArray) {
                    hasArray = true;
                    JSONArray jsonArray = (JSONArray) val;
                    if (!isValidJsonArray(jsonArray)) {
                        return false;
                    }
                }
                if (val instanceof JSONObject) {
                    return false;
                }
            }
        } catch (JSONException e) {
            Log.e(EventTracker.class.getSimpleName(), "", e);
            return false;
        }
        return hasArray;
    }

    public void startDataCollection() {
        // Only clears the collector's cached user details, the same as onTrackingConfigChanged.
        dataCollector.clearUserDetails();
    }

    public void setYearOfBirth(int yearOfBirth) {
        putUserProperty("year_of_birth", yearOfBirth);
    }

    /**
     * Add data to data collection stack
     */
    public void collectJson(JSONObject data) {
        dataCollector.addEvent(data);
    }

    /**
     * clears/deletes all the previous notification data stored in your app
     */
    public void initUserProfile() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        NotificationStorage.clearStoredNotifications(context);
    }

    public void trackException(JSONObject exception) {
        // The error JSON becomes the event parameters and is attributed like any other event.
        trackEventWithCurrency("qg_exception", exception, null, null);
    }

    /**
     * Cached user details may hold data the new config no longer allows, so they are dropped.
     */
    public void onTrackingConfigChanged() {
        dataCollector.clearUserDetails();
    }

    public void markInitialized() {
        // Only a new constructor call sets the flag back to true.
        initPending = false;
    }

    public void trackSimpleEvent(String eventName) {
        trackEventWithCurrency(eventName, null, null, null);
    }

    /**
     * Missing fields become empty strings through optString. The event is tracked when items is a
     * non-empty array, or an array of any length when expType is no_rec; a missing items array
     * never tracks. Example: items [] with expType no_rec tracks, items [] with any other expType
     * does not.
     */
    void trackRecommendationImpression(JSONObject recommendationResponse) {
        if (recommendationResponse == null) {
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("scenario_id", recommendationResponse.optString("scenarioId"))
                    .put("model_id", recommendationResponse.optString("modelId"))
                    .put("recommendation_id", recommendationResponse.optString("recId"));
            JSONArray jsonArray = recommendationResponse.optJSONArray("items");
            String expType = recommendationResponse.optString("expType");
            if (jsonArray != null &&
                    (jsonArray.length() >= 1 || "no_rec".equals(expType))) {
                trackEventWithParams("recommendation_impression", params);
            }

        } catch (JSONException e) {
            MinevelLogger.e(e, "Error getting recommendation parameters");
        }

    }

    /**
     * initializeSdk sets this preference back to false, so it lasts only when called after
     * initialization.
     */
    public void enablePushStorage() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        BundleUtil.setBooleanPreference("pushNotificationStorageEnabled", true, context);
    }

    public void setCity(String city) {
        putUserProperty("city", city);
    }

    public void updateCollectedData(JSONObject data) {
        dataCollector.setUserDetails(data);
    }

    /**
     * Keys are sorted so arrays enter the insertion-ordered set, and their element events are
     * sent, in alphabetical key order. Valid arrays are replaced by their string form in
     * properties while invalid arrays stay arrays. Returns null on a JSONException.
     */
    Pair<JSONObject, Set<JSONArray>> splitArrayValues(JSONObject params) {
        try {
            JSONObject properties = new JSONObject();
            Set<JSONArray> jsonArrays = new LinkedHashSet<>();

            Iterator<String> jsonKeys = params.keys();
            //sort keys
            List<String> keys = new ArrayList<>();
            while (jsonKeys.hasNext()) {
                keys.add(jsonKeys.next());
            }
            Collections.sort(keys);

            for (String key : keys) {
                Object value = params.get(key);
                if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;
                    if (isValidJsonArray(jsonArray)) {
                        jsonArrays.add(jsonArray);
                        value = value.toString();
                    }
                }
                properties.put(key, value);
            }

            return new Pair<>(properties, jsonArrays);
        } catch (JSONException e) {
            Log.e(EventTracker.class.getSimpleName(), "", e);
        }
        return null;
    }

    public void stopDataCollection() {
        // Only asks the collector to flush; nothing is stopped here.
        dataCollector.flush();
    }

    public void setEmail(String email) {
        putUserProperty("email", email);
    }

    /**
     * Returns an empty string when no user id exists or the context is gone.
     */
    public String getMinevelId() {
        Long minevelId = fetchMinevelId();
        if (minevelId == null) {
            return "";
        }
        return minevelId.toString();
    }

    public void setFirstName(String firstName) {
        putUserProperty("first_name", firstName);
    }

    public void setLastName(String lastName) {
        putUserProperty("last_name", lastName);
    }

    public void setName(String name) {
        putUserProperty("name", name);
    }

    public DataTrackingConfig getDataTrackingConfig() {
        DataTrackingConfigStore store = new DataTrackingConfigStore(dataTracker);
        return store.getConfig();
    }

    public void setPhoneNumber(String phoneNumber) {
        // Stored under phoneNo, unlike the snake_case keys of most other setters.
        putUserProperty("phoneNo", phoneNumber);
    }


    public void setUserId(String uniqueID) {
        putUserProperty("user_id", uniqueID);
    }

    /**
     * Returns the stored notification data as a string, or an empty string when the context is
     * gone.
     */
    public String getAttributesString() {
        Context context = contextRef.get();
        if (context == null) {
            return "";
        }
        return NotificationStorage.getStoredNotificationString(context);
    }

    public void setUtmCampaign(String utmCampaign) {
        putUserProperty("utmCampaign", utmCampaign);
    }

    /**
     * Returns the stored notification data as an array, or null when the context is gone.
     */
    public JSONArray getUserAttributes() {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        return NotificationStorage.getStoredNotificationArray(context);
    }

    public void setUtmContent(String utmContent) {
        putUserProperty("utmContent", utmContent);
    }

    public void hideInAppCampaigns() {
        if (inAppManager == null) {
            MinevelLogger.e("Failed to hide in-app campaigns since inApp is null.");
            return;
        }
        inAppManager.removeCampaignView();
    }

    public void setUtmMedium(String utmMedium) {
        putUserProperty("utmMedium", utmMedium);
    }

    public void setUtmSource(String utmSource) {
        putUserProperty("utmSource", utmSource);
    }

    /**
     * Only logs; no state changes.
     */
    public void onStop() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        MinevelLogger.d("onstop");
    }

    public void setUtmTerm(String utmTerm) {
        putUserProperty("utmTerm", utmTerm);
    }

    /**
     * Synchronized so two resets do not interleave. Sub type, version and the five endpoints are
     * read before repository.clear and written back afterwards, so only the other repository state
     * is wiped. Campaigns, the notification list, inboxes, both event stores and collector data
     * are cleared before a new user id is generated.
     */
    public synchronized void resetSdk() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        ensureRepository(context);

        String subType = repository.getSdkSubType();
        String subVersion = repository.getSdkSubVersion();

        String dbackEndpoint = repository.getDbackEndpoint();
        String userEndpoint = repository.getUserEndpoint();
        String recommendationEndpoint = repository.getRecommendationEndpoint();
        String personalizationEndpoint = repository.getPersonalizationEndpoint();
        String creativeStudioEndpoint = repository.getCreativeStudioEndpoint();

        repository.clear();
        if (inAppManager != null) {
            inAppManager.clearCampaigns();
        }

        NotificationJobIntentService.clearNotificationList();

        AiqInbox.clearAiqInbox();
        AiqInbox.loadInboxes(context);

        loggedEventStore.deleteAll();
        eventStringStore.deleteAll();

        dataCollector.clearAllData();

        long minevelId = BundleUtil.generateAndSaveUserId(context);
        // App and sender ids are rewritten from the static fields so refreshUserDetails still
        // finds them in preferences.
        BundleUtil.setStringPreference("appId", appId, context);
        BundleUtil.setStringPreference("senderId", senderId, context);

        MinevelLogger.i("%s: %s\n %s: %s\n %s: %s\n", "appId", appId, "minevelId", minevelId, "senderId", senderId);

        repository.setSdkSubType(subType);
        repository.setSdkSubVersion(subVersion);
        repository.setDbackEndpoint(dbackEndpoint);
        repository.setUserEndpoint(userEndpoint);
        repository.setRecommendationEndpoint(recommendationEndpoint);
        repository.setPersonalizationEndpoint(personalizationEndpoint);
        repository.setCreativeStudioEndpoint(creativeStudioEndpoint);

        BundleUtil.initPushAsync(context);
        // collect sdk version
        collectData("sdkVersion", BundleUtil.getSdkVersion());

        BundleUtil.startUserDetailsService(context);
        // Recording the time keeps a following cached refreshUserDetails from starting another
        // fetch within 12 hours.
        BundleUtil.setLongPreference("lastGetUserDetailsTime", BundleUtil.currentTimeSeconds(), context);

        Boolean geofenceEnabled = checkGeofence(context);
        // No success task is passed, so no launch in-app trigger runs after a reset.
        fetchUserData(true, geofenceEnabled, null);
    }

    @Deprecated
    public void resetSdkCompat() {
        resetSdk();
    }

}
