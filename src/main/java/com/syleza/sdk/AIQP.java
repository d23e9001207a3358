/*
 * Holds server-driven personalization values and keeps them in step with the server. initialize
 * starts one background thread whose runnable fetches the config, parses it through loadToConfig
 * into the shared static map, persists it, then reposts itself after the stored sync delay. Config
 * contexts from getConfigContext are cached per id and read that map with keys built from
 * namespace, type and key joined by ``|``. A missing key returns the caller's default and, in
 * reporting or developer mode, reports the miss to the server. The stored config is loaded before
 * the first fetch, so values are readable at once.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.minevel.aiqua.sdk.BundleUtil;
import com.minevel.aiqua.sdk.DeviceUtils;
import com.minevel.aiqua.sdk.EventTracker;
import com.minevel.aiqua.sdk.internal.HttpRequest;
import com.minevel.aiqua.sdk.internal.HttpResponse;
import com.minevel.aiqua.sdk.repo.EndpointRepository;
import com.minevel.common.MinevelLogger;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Personalization Component Class
 *
 */
public class AIQP {

    /**
     * Preference keys: the disabled flag is a boolean, while last sync time (milliseconds) and
     * sync delay (seconds) are longs read through getAIQPSettings.
     */
    private static final String AIQP_SETTINGS_DISABLE = "AIQP_SETTINGS_DISABLE";
    private static final String AIQP_SETTINGS_LAST_SYNC_TIME = "AIQP_SETTINGS_LAST_SYNC_TIME";
    private static final String AIQP_SETTINGS_SYNC_DELAY = "AIQP_SETTINGS_SYNC_DELAY";

    // default sync delay; also the fallback value for any missing setting
    private static final long AIQP_SETTINGS_DEFAULT_SYNC_DELAY = 300;

    /**
     * Replaced on every initialize call, so the polling runnable and miss reports use the most
     * recently supplied context; both skip their work once it has been collected.
     */
    private static WeakReference<Context> globalContextReference;

    /**
     * Maps "group``|``type``|``key" to the value. loadToConfig replaces the whole map, and a 204
     * response replaces it with an empty one.
     */
    private static HashMap<String, String> configContextCache = new HashMap<>();
    /**
     * Keyed by id alone, so the active flag only matters on the first request for an id:
     * getConfigContext("home", false) then ("home", true) both return the instance whose namespace
     * is "home".
     */
    private static final HashMap<String, AIQP> aiqpCache = new HashMap<>();

    /**
     * Developer mode is on only when this system property equals ENABLE exactly.
     */
    private static final String DEVELOPER_MODE_PROPERTY = "debug.AIQP_DEVELOPER_MODE";
    private static final String DEVELOPER_MODE_ENABLED = "ENABLE";
    private final String namespace;
    private static boolean isReportingEnabled = false;
    private static boolean initialized = false;
    /**
     * Placeholders until initialize reads the app info; contexts created before then embed
     * "Nothing" in their namespace.
     */
    private static int appVerCode = -1;
    private static String appVerName = "Nothing";
    /**
     * Created once and shared by every initialize call; the runnable reposts itself through this
     * handler.
     */
    private static HandlerThread handlerThread;
    private static Handler handler;
    private static Runnable fetchConfigRunnable;


    private static long getLastSyncTime(Context context) {
        return getAIQPSettings(AIQP_SETTINGS_LAST_SYNC_TIME, context);
    }

    private static void setLastSyncTime(Context context) {
        setAIQPSettings(AIQP_SETTINGS_LAST_SYNC_TIME, System.currentTimeMillis(), context);
    }

    private static long getSyncDelay(Context context) {
        return getAIQPSettings(AIQP_SETTINGS_SYNC_DELAY, context);
    }

    public static void setPersonalizationDisabledStatus(boolean isDisabled, Context context) {
        BundleUtil.setBooleanPreference(AIQP_SETTINGS_DISABLE, isDisabled, context);
    }

    private static void setSyncDelay(Context context, long delay) {
        setAIQPSettings(AIQP_SETTINGS_SYNC_DELAY, delay, context);
    }

    private static long getAIQPSettings(String key, Context context) {
        SharedPreferences preferences = BundleUtil.getPreferences(context);
        return preferences.getLong(key, AIQP_SETTINGS_DEFAULT_SYNC_DELAY);
    }

    private static void setAIQPSettings(String key, long value, Context context) {
        BundleUtil.setLongPreference(key, value, context);
    }

    /**
     * Parsing runs first, so a config whose group lacks a data array throws before anything is
     * written to preferences.
     */
    private static void save(JSONObject config, Context context) throws JSONException {
        loadToConfig(config);
        BundleUtil.setStringPreference("AIQP_CONFIG", config.toString(), context);
    }

    private static void loadConfig(Context context) {
        SharedPreferences preferences = BundleUtil.getPreferences(context);
        // With nothing stored, "{}" yields an empty map rather than an exception.
        String configStr = preferences.getString("AIQP_CONFIG", "{}");

        try {
            JSONObject config = new JSONObject(configStr);
            loadToConfig(config);

            MinevelLogger.d("Loading config: %s", configContextCache);
        } catch (JSONException e) {
            MinevelLogger.e(e, "Exception");
        }
    }

    /**
     * Builds into a temporary map and assigns it only at the end, so a group-level JSONException
     * leaves the previous cache fully in place while a bad entry only skips that entry.
     */
    private static void loadToConfig(JSONObject config) throws JSONException {
        if (config == null) {
            return;
        }

        HashMap<String, String> tempConfig = new HashMap<>();
        for (Iterator<String> i = config.keys(); i.hasNext(); ) {
            String group = i.next();

            // The campaign group holds no config entries and is not keyed into the map.
            if ("campaign".equals(group)) {
                continue;
            }

            // Each remaining group must be an object with a data array; otherwise the exception
            // aborts the whole load.
            JSONArray data = config.getJSONObject(group).getJSONArray("data");
            for (int j = 0; j < data.length(); j++) {
                JSONObject dataObj = data.getJSONObject(j);
                try {
                    String key = dataObj.getString("key");
                    String type = dataObj.getString("type");
                    // The value object is indexed by the entry's own type, e.g.
                    // {"key":"title","type":"text","value":{"text":"Hi"}} in group "1.2``|``Main"
                    // stores "Hi" under "1.2``|``Main``|``text``|``title".
                    String value = dataObj.getJSONObject("value").getString(type);
                    tempConfig.put(getKey(group, type, key), value);
                } catch (JSONException ex) {
                    MinevelLogger.d(ex, "Not in proper format: %s", dataObj);
                }
            }
        }

        MinevelLogger.d("tempconfig: %s", tempConfig);

        // set value of global variable
        configContextCache = tempConfig;
    }

    /**
     * Creates a config context for the given id, prefixed with the app version name when active.
     *
     * @param id
     */
    private AIQP(String id, Boolean active) {
        // The namespace must match the group names the server sends, so active contexts are scoped
        // to the app version name read at construction time.
        if (active) {
            namespace = (AIQP.appVerName + "``|``" + id);
        } else {
            namespace = id;
        }
    }

    public static AIQP getConfigContext(Activity activity) {

        if (activity == null) {
            MinevelLogger.d("Please provide a valid activity");
        }

        // The activity's fully qualified class name becomes the context id; a null activity shares
        // the one INVALID_ACTIVITY context.
        String expId = activity != null ? activity.getComponentName().getClassName() : "INVALID_ACTIVITY";

        return getGlobalConfigContext(expId, true);
    }

    public static AIQP getConfigContext(Activity activity, Boolean active) {

        if (activity == null) {
            MinevelLogger.d("Please provide a valid activity");
        }

        String expId = activity != null ? activity.getComponentName().getClassName() : "INVALID_ACTIVITY";

        return getGlobalConfigContext(expId, active);
    }

    public static AIQP getConfigContext(String id, Boolean active) {
        return getGlobalConfigContext(id, active);
    }

    private static AIQP getGlobalConfigContext(String id, Boolean active) {
        if (!aiqpCache.containsKey(id)) {
            aiqpCache.put(id, new AIQP(id, active));
        }

        return aiqpCache.get(id);
    }

    /**
     * The same joining as loadToConfig, so lookups hit only when namespace, type and key all match
     * the server's group, type and key.
     */
    private static String getKey(String namespace, String type, String key) {
        return (namespace + "``|``" + type + "``|``" + key);
    }

    private static boolean isConfigContextReportEnabled() {
        return isReportingEnabled;
    }

    private static boolean isAdbPropSet() {
        String property = BundleUtil.getSystemProperty(DEVELOPER_MODE_PROPERTY);
        if (DEVELOPER_MODE_ENABLED.equals(property)) {
            return true;
        }
        return false;
    }

    private static void enableConfigContextReporting() {
        isReportingEnabled = true;
    }

    private static void disableConfigContextReporting() {
        isReportingEnabled = false;
    }

    public String getText(String key, String defaultValue) {
        return getValue(namespace, key, "text", defaultValue);
    }

    public String getImageUrl(String key, String defaultValue) {
        return getValue(namespace, key, "imageUrl", defaultValue);
    }

    public String getColor(String key, String defaultValue) {
        return getValue(namespace, key, "color", defaultValue);
    }

    public String getDeepLink(String key, String defaultValue) {
        return getValue(namespace, key, "deepLink", defaultValue);
    }

    /**
     * Static and public, so callers may query any namespace directly without a cached context
     * instance.
     */
    public static String getValue(String namespace, String key, String type, String defaultValue) {
        String cacheKey = getKey(namespace, type, key);
        MinevelLogger.d("configContextCacheis: %s", configContextCache);

        // A key mapped to null counts as missing, so the default is returned and the miss
        // reported.
        if (configContextCache == null || !configContextCache.containsKey(cacheKey)
                || configContextCache.get(cacheKey) == null) {
            if (configContextCache == null) {
                MinevelLogger.d("ConfigContextCache is null");
            } else {
                MinevelLogger.d("KeyMissing %b, %s", !configContextCache.containsKey(cacheKey), cacheKey);
            }

            try {
                // Report config context.
                JSONObject missedEntry = new JSONObject().put("key", key)
                        .put("type", type);

                // The report nests the missed key and type under the namespace, matching the shape
                // of the config the server returns.
                JSONArray missedEntries = new JSONArray().put(missedEntry);

                JSONObject report = new JSONObject().put("device", "android")
                        .put("configInfo", new JSONObject().put(namespace, missedEntries));

                // Without an initialized context no report is attempted, but the default is still
                // returned.
                if (globalContextReference != null) {
                    Context context = globalContextReference.get();
                    if (context != null) {
                        reportConfigContext(context, report);
                    }
                }

            } catch (JSONException e) {
                MinevelLogger.e(e, "Exception");
            }

        } else {
            MinevelLogger.d("Keyis %s", cacheKey);
            // Reuses the parameter as the result, so one return serves both hit and miss.
            defaultValue = configContextCache.get(cacheKey);
        }

        return defaultValue;
    }

    /**
     * Method to get all the values for AI Personalization
     *
     * @return Map<String, String>
     */
    public static HashMap<String, String> getAllPersonalizedConfigs() {
        // Returns the live map itself. A later load or a 204 response swaps in a new map, so a held
        // reference stops seeing updates.
        return configContextCache;

    }

    /**
     * Method to initialize the QG Personalization
     *
     * @param context
     */
    public static void initialize(final Context context) {

        // Checked before the initialized guard, yet the thread and runnable are only ever created
        // once.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("AIQP_Thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        if (fetchConfigRunnable == null) {
            // The runnable captures the context from the first initialize call for the disabled
            // check, but reads the latest weak reference for everything else.
            fetchConfigRunnable = new Runnable() {
                @Override
                public void run() {

                    // check for disabled state on every run
                    Boolean isDisabled = BundleUtil.getBooleanPreference(context, AIQP_SETTINGS_DISABLE, false);
                    // When disabled, no request is made, the last sync time is not updated and no
                    // later run is posted.
                    if (isDisabled) {
                        // stop execution
                        return;
                    }

                    // Shadows the captured parameter, so the request, save and settings below use
                    // the newest context.
                    Context context = globalContextReference.get();

                    if (context == null) {
                        return;
                    }

                    // Read before the request, so a delay changed while it runs applies from the
                    // following cycle.
                    long delay = getSyncDelay(context);

                    MinevelLogger.d("calling server for new data");

                    try {
                        HttpResponse response = fetchConfigContextFromServer(context);
                        // A transport error skips both branches, keeping the current cache and
                        // stored config.
                        if (!response.isError()) {
                            int responseCode = response.getStatusCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    MinevelLogger.d("responseText: %s", response.getBody());
                                    save(new JSONObject(response.getBody()), context);
                                } catch (JSONException ex) {
                                    MinevelLogger.d(ex, "exception");
                                }
                            } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                                // A 204 means no config: the in-memory map is emptied and the
                                // stored copy removed, so the next start also begins empty.
                                configContextCache = new HashMap<>();
                                BundleUtil.getPreferences(context).edit().remove("AIQP_CONFIG").apply();
                            }
                        }
                        // Recorded after any request that returned, including errors. It is not
                        // recorded, nor a later run posted, when the endpoint URL is missing.
                        setLastSyncTime(context);
                        MinevelLogger.d("settingHandler: %d", delay);
                        // Runs again after the sync delay, which is in seconds.
                        handler.postDelayed(this, delay * 1000);

                    } catch (MalformedURLException e) {
                        MinevelLogger.d(e, "Personalization URL is illegal");
                    }
                }
            };
        }

        // Updated before the initialized check so later calls refresh the context even though they
        // return early.
        globalContextReference = new WeakReference<>(context);
        if (initialized) {
            MinevelLogger.d("Already initialized");
            return;
        }

        if (isAdbPropSet()) {
            enableConfigContextReporting();
            // Shortens polling for testing: with no stored delay the 300 fallback gives min(300,
            // 5) = 5 seconds.
            setSyncDelay(context, Math.min(getSyncDelay(context), 5L));
            MinevelLogger.d("Enabled developer mode for Personalization");
        } else {
            disableConfigContextReporting();
            // Outside developer mode the delay is reset each start, undoing any shortened value
            // left from a developer session.
            setSyncDelay(context, AIQP_SETTINGS_DEFAULT_SYNC_DELAY);
        }

        Context appContext = context.getApplicationContext();
        MinevelLogger.d("Not Initialized");
        try {
            Context referencedContext = globalContextReference.get();

            // Returns before initialized is set, so a later call can retry the whole setup.
            if (referencedContext == null) {
                return;
            }

            JSONObject appInfo = DeviceUtils.getAppInfo(referencedContext);
            // A null app info gives version code 0 and an empty name; info without the keys gives
            // -1 and the package name.
            appVerCode = appInfo != null ? appInfo.optInt("verCode", -1) : 0;
            appVerName = appInfo != null ? appInfo.optString("verName", appContext.getPackageName()) : "";

        } catch (JSONException e) {
            MinevelLogger.e(e, "Exception");
        }
        // Loads stored values synchronously before the first fetch is queued.
        loadConfig(appContext);
        MinevelLogger.d("now - lastSyncTime: %d", (System.currentTimeMillis() - getLastSyncTime(appContext)) / 1000);
        // Runs immediately regardless of the last sync time; subsequent runs are spaced by the
        // sync delay.
        handler.post(fetchConfigRunnable);
        initialized = true;
    }

    /**
     * Reports the requested config context to the server.
     *
     * @param context    context of the running application or service.
     * @param reportMap: context to be reported
     */
    private static void reportConfigContext(final Context context, final JSONObject reportMap) {
        // Either flag suffices; the system property is re-read here, so enabling it after
        // initialize still allows reports.
        if (!isConfigContextReportEnabled() && !isAdbPropSet()) {
            return;
        }

        new AsyncTask<JSONObject, Void, HttpResponse>() {
            @Override
            protected HttpResponse doInBackground(JSONObject... params) {
                SharedPreferences preferences = BundleUtil.getPreferences(context);
                // An empty appId is sent as-is; the request is made regardless.
                String appId = preferences.getString("appId", "");
                String userId = Long.toString(BundleUtil.getUserId(context));

                return HttpRequest
                        .create(new EndpointRepository(context).getPersonalizationEndpoint() + "/info?userId=" + userId, params[0])
                        .header("appId", appId)
                        .header("appSecret", BundleUtil.hashWithAppSecret(EventTracker.appId))
                        .header("algorithm","SHA256")
                        .header("Content-Type", "application/json")
                        .header("Accept-Encoding", "application/json")
                        .execute();

            }

            @Override
            protected void onPostExecute(HttpResponse httpResponse) {
                super.onPostExecute(httpResponse);
            }
        }.execute(reportMap);
    }

    /**
     * Method to fetch the response from the server.
     *
     * @param context context of running application or service.
     * @return HttpResponse: response for the current api
     */
    private static HttpResponse fetchConfigContextFromServer(Context context) throws MalformedURLException {
        SharedPreferences preferences = BundleUtil.getPreferences(context);
        String appId = preferences.getString("appId", "");
        String userId = Long.toString(BundleUtil.getUserId(context));
        String url =  new EndpointRepository(context).getPersonalizationEndpoint();

        // Throwing here skips recording the sync time and reposting, which ends the polling loop.
        if(!BundleUtil.isNonEmpty(url)) {
            throw new MalformedURLException("Personalization server URL is null or empty");
        }

        // The version code and name sent are those read during initialize, so the server can
        // select config for this build.
        String configServerUrl = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("os", "android")
                .appendQueryParameter("verNo", String.valueOf(appVerCode))
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("appVerName", appVerName)
                .toString();

        return HttpRequest
                .create(configServerUrl)
                .retries(3)
                .execute();
    }
}
