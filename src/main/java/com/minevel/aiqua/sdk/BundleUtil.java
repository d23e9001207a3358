/*
 * Static helpers for the push SDK: they turn JSON and maps into Bundles, decide whether a push
 * message may be shown (channel, expiry, blackout), hash strings, keep values in one private
 * SharedPreferences file, and collect device details for the user profile. Their shared state is
 * that preferences file (QG_USER_ID, aiq_push_enabled, aid, the last-notification records), the
 * main-thread Handler and the registered lifecycle callbacks. initPushAsync sets up push on a
 * background thread, syncs the push-enabled flag, and then registers callbacks that sync it again
 * whenever a resumed activity sees it changed. getUserId creates and stores a random ID the first
 * time it is called.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.aiqua.sdk.notification.BlackoutSchemaException;
import com.minevel.aiqua.sdk.notification.BlackoutWindow;
import com.minevel.aiqua.sdk.notification.NotificationManagerHelper;
import com.minevel.aiqua.sdk.notification.NotificationState;
import com.minevel.aiqua.sdk.push.PushServiceManager;
import com.minevel.aiqua.sdk.repo.EndpointRepository;
import com.minevel.common.MinevelLogger;
import com.syleza.sdk.DataTrackingConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class BundleUtil {

    /**
     * Bound to the main looper when the class loads, so runOnMainThread can post from any thread
     * and the work runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        new LinkedBlockingQueue<Runnable>(10);
        new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(0);

            @Override
            public Thread newThread(@NonNull final Runnable r) {
                return new Thread(r, "SyleZaSDK #" + threadCount.incrementAndGet());
            }
        };
    }

    /**
     * Copies the object's top-level keys into a map, dropping JSON nulls, and hands it to
     * mapToBundle, so the same type rules apply: a nested JSONObject or JSONArray value makes the
     * conversion throw IllegalArgumentException.
     */
    @NonNull
    public static Bundle jsonToBundle(@NonNull JSONObject json) throws JSONException {
        @NonNull Map<String, Object> map = new HashMap<>();
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) {
                continue;
            }
            map.put(key, value);
        }
        return mapToBundle(map);
    }

    public static boolean isNonEmpty(@Nullable String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * Copies only Boolean, Integer, Long, Double and String values, each with the matching typed
     * put; null and JSONObject.NULL entries are skipped, and a null map gives an empty Bundle. Any
     * other type, such as Float or a nested object, aborts the whole conversion with
     * IllegalArgumentException, so callers never get a partial Bundle.
     */
    @NonNull
    public static Bundle mapToBundle(@Nullable Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if (map == null) {
            return bundle;
        }
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }

            if (value instanceof Boolean) {
                bundle.putBoolean(key, (boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (int) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (double) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else {
                throw new IllegalArgumentException("Unsupported type: " + value.getClass());
            }
        }

        return bundle;
    }

    /**
     * Holds the callbacks registered by initPushAsync; it is read and written only in
     * onPostExecute on the main thread, which keeps registration to once per process.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    @SuppressWarnings("UnusedDeclaration")
    public static void saveLastNotificationTime(Context context, long notificationID) {
        saveNotificationTime(context, "lastNotification", notificationID);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void saveLastClickTime(Context context, long notificationID) {
        saveNotificationTime(context, "lastClickNotification", notificationID);
    }

    /**
     * Stores {"id": notificationID, "time": epoch seconds} as a JSON string under the given key,
     * replacing the previous record; a JSON error is logged and nothing is written.
     */
    private static void saveNotificationTime(Context context, String whichNotification, long notificationID) {
        JSONObject notificationDetails = new JSONObject();
        try {
            notificationDetails.put("id", notificationID);
            notificationDetails.put("time", currentTimeSeconds());
            BundleUtil.setStringPreference(whichNotification,
                    notificationDetails.toString(), context);
        } catch (JSONException e) {
            MinevelLogger.d(e, "JSONException in setting notification and time");
        }
    }

    /**
     * Integer division truncates, so 1_700_000_000_999 ms becomes 1_700_000_000.
     */
    static long currentTimeSeconds() {
        return System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS;
    }

    private static long randomPositiveLong() {
        SecureRandom secureRandom;
        try {
            // Falls back to the default SecureRandom when the SHA1PRNG algorithm is unavailable.
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            secureRandom = new SecureRandom();
        }
        final long random = secureRandom.nextLong();
        // Adding 1 to negatives keeps Math.abs away from Long.MIN_VALUE, whose absolute value
        // overflows back to itself; -5 becomes -4 and then 4, and MIN_VALUE becomes MAX_VALUE. The
        // result lies in 0..Long.MAX_VALUE and is never negative.
        return Math.abs(random < 0 ? random + 1 : random);
    }

    /**
     * Maps the message's channelId to the channel to post on: tm and oau pass through, po becomes
     * pho when headsUp is true, and any other or missing id yields null, which callers must
     * handle.
     */
    static String resolveChannelId(final JSONObject message) {
        final boolean isHeadsUp = message.optBoolean("headsUp", false);
        final String channelIdInMessage = message.optString("channelId", "");
        if ("tm".equals(channelIdInMessage)) return channelIdInMessage;
        if ("oau".equals(channelIdInMessage)) return channelIdInMessage;
        if ("po".equals(channelIdInMessage)) {
            return isHeadsUp ? "pho" : "po";
        }
        return null;
    }

    /**
     * From Android O on, a channel counts as active only if the helper lists it among the enabled
     * channels; before O there are no channels and the app-wide notification switch decides.
     */
    static boolean isChannelActive(Context context, String channelId) {
        NotificationManagerHelper helper = NotificationManagerHelper.getInstance(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Map<String, NotificationChannel> channelMap = helper.getEnabledChannels();
            return channelMap.containsKey(channelId);
        } else {
            return helper.areNotificationsEnabled();
        }
    }

    @NonNull
    static NotificationState checkExpiration(JSONObject payload, long timeNow) {

        boolean isNull = payload.isNull("expiration_time");
        if (isNull) {
            return NotificationState.UNSPECIFIED;
        }

        long expirationTime = payload.optLong("expiration_time", 0);

        if (expirationTime <= 0) {
            return NotificationState.INVALID;
        }

        // Only a strictly later time blocks: with timeNow 1_700_000_000_500 ms (1_700_000_000 s),
        // an expiration of 1_699_999_999 gives BLOCK while 1_700_000_000 still gives ALLOW.
        if ((timeNow / DateUtils.SECOND_IN_MILLIS) > expirationTime) {
            return NotificationState.BLOCK;
        }
        return NotificationState.ALLOW;
    }

    static NotificationState checkBlackout(JSONObject payload, long now) {
        try {
            // optJSONObject also returns null when blackout holds a non-object value, so that case
            // is treated as not specified too.
            JSONObject blackout = payload.optJSONObject("blackout");
            if (blackout == null) { //not specified
                return NotificationState.UNSPECIFIED;
            } else if (BlackoutWindow.fromJson(blackout).contains(now)) { // matching current time
                return NotificationState.BLOCK;
            } else {
                return NotificationState.ALLOW;
            }
        } catch (BlackoutSchemaException e) {
            MinevelLogger.d(e, "Invalid blackout window schema");
            return NotificationState.INVALID;
        }
    }

    // Whether the value can be stored as a plain JSON value
    static boolean isJsonPrimitive(@Nullable Object value) {
        // Both Java null and JSONObject.NULL count as primitives; JSONObject, JSONArray,
        // collections and other objects do not.
        return value instanceof Number || value instanceof String || value instanceof Boolean
                || value == null || value == JSONObject.NULL;
    }

    /**
     * A null value is always false. Every call is logged at debug level.
     */
    public static boolean isOneOf(@Nullable String value, @NonNull String... candidates) {
        MinevelLogger.d("oneOf - %s", value);
        if (value == null)
            return false;
        // Matching is exact and case-sensitive; with no candidates the result is false.
        for (String candidate : candidates) {
            if (value.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a fixed suffix to the message before hashing, so the result differs from sha256 of
     * the bare message.
     */
    public static String hashWithAppSecret(String message) {
        return sha256(message + "SECRET_SALT_PLACEHOLDER");
    }

    public static String getSdkVersion() {
        return "7.24.3";
    }

    @Nullable
    public static String sha1(@NonNull String message) {
        // Bytes come from String.getBytes with the platform default charset, which is UTF-8 on
        // Android; the result is lowercase hex, or null if the algorithm is missing.
        return hashWithName("SHA-1", message.getBytes());
    }

    @Nullable
    public static String sha256(@NonNull String message) {
        return hashWithName("SHA-256", message.getBytes());
    }

    /**
     * A new MessageDigest is created per call, so concurrent callers share no digest state.
     */
    @Nullable
    private static String hashWithName(@NonNull String hashName, @NonNull byte[] message) {
        MessageDigest digest;
        try {
            // Returning null when the platform lacks the algorithm lets sha1 and sha256 report
            // failure without throwing.
            digest = MessageDigest.getInstance(hashName);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return toHexDigest(digest, message);
    }

    @NonNull
    private static String toHexDigest(@NonNull MessageDigest digestAlgorithm, @NonNull byte[] message) {
        digestAlgorithm.update(message);
        byte[] digest = digestAlgorithm.digest();
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two lowercase hex digits, high nibble first; the 0xf mask undoes sign
        // extension, so byte 0xAB (-85) shifts to -6, masks to 10 and 11, and appends "ab". A
        // SHA-256 digest yields 64 characters, SHA-1 yields 40.
        for (byte b : digest) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }

    /**
     * Records the error message, the cause's message when there is a cause, and the network type
     * ("none" when unknown) when a context is given. A null message leaves the key out, because
     * JSONObject.put removes a key given null; any exception makes the method return null instead
     * of a partial object.
     */
    public static JSONObject buildErrorJson(Context context, Throwable err) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg", err.getMessage());
            Throwable cause = err.getCause();
            if (cause != null) {
                jsonObject.put("cause", cause.getMessage());
            }
            if (context != null) {
                String networkType = DeviceUtils.getNetworkType(context);
                jsonObject.put("networkType", networkType == null ? "none" : networkType);
            }
            return jsonObject;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * From Android O on, push counts as enabled only when every SDK channel is enabled: the
     * enabled subset must be as large as the full set, and with no such channels 0 equals 0, so
     * the result is true. Before O the app-wide switch decides.
     */
    private static boolean isNotificationEnabled(Context context) {
        NotificationManagerHelper helper = NotificationManagerHelper.getInstance(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> total = filterQuantumChannels(helper.getAllChannels());
            Collection<NotificationChannel> enabled = helper.getEnabledChannels().values();
            return filterQuantumChannels(enabled).size() == total.size();
        } else {
            return helper.areNotificationsEnabled();
        }
    }

    private static List<NotificationChannel> filterQuantumChannels(Collection<NotificationChannel> channels) {
        List<NotificationChannel> quantumChannels = new ArrayList<>();
        for (NotificationChannel channel : channels) {
            String id = channel.getId();
            // Keeps channels whose id starts with AIQUA_ or equals po or pho; other ids, including
            // tm and oau, are left out of the push-enabled check.
            if (id.startsWith("AIQUA_") || id.equals("po") || id.equals("pho")) {
                quantumChannels.add(channel);
            }
        }
        return quantumChannels;
    }

    /**
     * Null is ignored and an IOException on close is logged, not thrown, so this can run in
     * finally blocks without hiding the first error.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            MinevelLogger.d(e, "IOException");
        }
    }

    @NonNull
    public static SharedPreferences getPreferences(Context context) {
        // The file name is the fixed prefix joined directly to the package name with no separator,
        // and mode 0 is MODE_PRIVATE; every preference helper here reads and writes this one file.
        return context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(), 0);
    }

    public static void setStringPreference(String key, String value, Context context) {
        SharedPreferences.Editor editor = BundleUtil.getPreferences(context).edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, so its result can be checked here; a
        // failure is only logged, never reported to the caller.
        if (!editor.commit()) {
            MinevelLogger.e("setPreference" + " fail");
        }
    }

    static void setIntPreference(String key, int value, Context context) {
        SharedPreferences.Editor editor = BundleUtil.getPreferences(context).edit();
        editor.putInt(key, value);
        if (!editor.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    /**
     * Like other SharedPreferences getters, this throws ClassCastException if the key holds a
     * non-string value.
     */
    public static String getStringPreference(Context context, String key, String defaultValue) {
        final SharedPreferences preferences = getPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    public static String getStringPreference(Context context, String key) {
        final SharedPreferences preferences = getPreferences(context);
        // A missing key yields an empty string, not null.
        return preferences.getString(key, "");
    }

    public static void setBooleanPreference(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = BundleUtil.getPreferences(context).edit();
        editor.putBoolean(key, value);
        if (!editor.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        final SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean(key, defaultValue);
    }

    public static void setLongPreference(String key, long value, Context context) {
        SharedPreferences.Editor editor = BundleUtil.getPreferences(context).edit();
        editor.putLong(key, value);
        if (!editor.commit()) {
            MinevelLogger.e("setPreference" + " fail");
        }
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        try {
            final SharedPreferences preferences = getPreferences(context);
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            BundleUtil.setLongPreference(key, defaultValue, context);
            return defaultValue;
        }
    }

    /**
     * Removes every key in the SDK file, including QG_USER_ID, so the next getUserId call
     * generates and stores a new ID.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences.Editor editor = BundleUtil.getPreferences(context).edit();
        editor.clear();
        if (!editor.commit()) {
            MinevelLogger.e("clearPreference" + " fail");
        }
    }

    public static void runOnMainThread(@NonNull Runnable runnable) {
        // On the main thread the runnable finishes before this method returns; from any other
        // thread it is queued and runs later, so callers cannot rely on its effects afterwards.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Nullable
    public static String getSystemProperty(@NonNull String key) {
        String value = null;
        try {
            // android.os.SystemProperties is a hidden platform class reached through reflection;
            // any failure, including a missing class or method, is logged and yields null.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class);
            value = (String) method.invoke(null, key);
        } catch (Exception e) {
            MinevelLogger.d(e, "Get system property exception");
        }
        return value;
    }

    /**
     * Queues the get_user_details action on NotificationJobIntentService, so the work runs there
     * rather than on the calling thread.
     */
    public static void startUserDetailsService(Context context) {
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("get_user_details");
        NotificationJobIntentService.enqueueWork(context, intent);
    }

    /**
     * Collects the user details again under the changed data-tracking config.
     */
    public static void onTrackingConfigChanged(Context context) {
        startUserDetailsService(context);
    }

    /**
     * -1 marks a missing ID; generated IDs are never negative, so it cannot clash with a real one.
     * The lock makes the read, check and generate steps atomic across getUserId callers, so two
     * threads cannot save different IDs.
     */
    public static synchronized long getUserId(Context context) {
        long minevelId = getPreferences(context).getLong("QG_USER_ID", -1);
        if (minevelId == -1) {
            minevelId = generateAndSaveUserId(context);
        }
        return minevelId;
    }

    static float getScreenAspectRatio(@NonNull Context context) {
        final Resources resources = context.getResources();
        // Height over width in pixels as a float, such as 2400 / 1080 ≈ 2.22; the value follows
        // the current orientation.
        return (float) resources.getDisplayMetrics().heightPixels / resources.getDisplayMetrics().widthPixels;
    }

    /**
     * Push setup and the first push-enabled sync run on a background thread, and any Throwable
     * there is only logged. onPostExecute then runs on the main thread and registers the lifecycle
     * callbacks once, even if this method is called again or setup failed.
     */
    static void initPushAsync(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... aVoid) {
                try {
                    PushServiceManager.initialize(context);
                    syncPushEnabled(context);
                } catch (Throwable t) {
                    MinevelLogger.d(t, "Error");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (lifecycleCallbacks == null) {
                    lifecycleCallbacks = createLifecycleCallbacks(context);
                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            }
        }.execute();
    }

    @NonNull
    private static Application.ActivityLifecycleCallbacks createLifecycleCallbacks(final Context context) {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A mismatch between the live notification state and the last stored value means
                // the settings changed; syncPushEnabled reports and stores the new value, so later
                // resumes stay quiet until it changes again. With the stored default of true, a
                // never-synced false state also triggers a sync.
                if (BundleUtil.isNotificationEnabled(activity) != BundleUtil.getBooleanPreference(context, "aiq_push_enabled", true)) {
                    syncPushEnabled(context);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    /**
     * Reports the current state as the aiq_push_enabled attribute and then stores it as the value
     * the resume check compares against.
     */
    private static void syncPushEnabled(Context context) {
        Boolean pushEnabled = BundleUtil.isNotificationEnabled(context);
        EventTracker.getInstance(context).collectData("aiq_push_enabled", pushEnabled);
        setBooleanPreference("aiq_push_enabled", pushEnabled, context);
    }

    /**
     * Overwrites any existing ID with a new random one, which is why getUserId calls it only when
     * none is stored.
     */
    static long generateAndSaveUserId(Context context) {
        final long minevelId = generateUserId(context);
        setLongPreference("QG_USER_ID", minevelId, context);
        MinevelLogger.d("Minevel Id is Generated: %s", minevelId);
        return minevelId;
    }

    private static long generateUserId(Context context) {
        long random = randomPositiveLong();
        // Generating an ID also records its creation time, in milliseconds, in EndpointRepository.
        new EndpointRepository(context).setUserIdCreateTime(System.currentTimeMillis());
        return random;
    }

    public static void openDeepLink(@NonNull Context context, @NonNull String deepLink, @Nullable Bundle extras) {
        // An empty link is ignored. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the
        // activity, and REORDER_TO_FRONT brings an existing instance forward; when no app handles
        // the link, the failure is only logged.
        if (deepLink.isEmpty()) {
            return;
        }

        MinevelLogger.d("Starting activity by deep link: %s", deepLink);

        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(deepLink))
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            deepLinkIntent.putExtras(extras);
        }

        try {
            context.startActivity(deepLinkIntent);
        } catch (ActivityNotFoundException ex) {
            MinevelLogger.d(ex, "Start activity by deep link failed");
        }
    }

    /**
     * Each field is added only when its source returns a value, so the object may be sparse. A
     * JSONException stops collection at that point, and the fields gathered so far are still
     * returned.
     */
    static JSONObject buildUserDetails(Context context) {
        JSONObject userDetails = new JSONObject();

        DataTrackingConfig dataTrackingConfig = EventTracker.getInstance(context).getDataTrackingConfig();

        try {
            userDetails.put("sdkVersion", getSdkVersion());

            // Advertising info is gathered and cached under aid only when the tracking config
            // allows it.
            if (dataTrackingConfig.getCollectAaid()) {
                JSONObject advInfo = DeviceUtils.getAdvertisingInfo(context);
                if (advInfo != null) {
                    userDetails.put("advInfo", advInfo);
                    BundleUtil.setStringPreference("aid", advInfo.optString("aid"), context);
                }
            }

            JSONObject deviceInfo = DeviceUtils.getDeviceInfo(context);
            if (deviceInfo != null) {
                userDetails.put("deviceInfo", deviceInfo);
            }

            String lang = DeviceUtils.getLanguage();
            if (lang != null) {
                userDetails.put("lang", lang);
            }

            JSONObject appInfo = DeviceUtils.getAppInfo(context);
            if (appInfo != null) {
                userDetails.put("appInfo", appInfo);
            }

            JSONObject storage = DeviceUtils.getStorageInfo();
            if (storage != null) {
                userDetails.put("storage", storage);
            }

            String timeZone = DeviceUtils.getTimeZone();
            if (timeZone != null) {
                userDetails.put("tz", timeZone);
            }

            String networkType = DeviceUtils.getNetworkType(context);
            if (networkType != null) {
                // Wi-Fi is sent as wifi: true instead of a networkType value.
                if ("WIFI".equals(networkType)) {
                    userDetails.put("wifi", true);
                } else {
                    userDetails.put("networkType", networkType);
                }
            }

            JSONObject screenSize = DeviceUtils.getScreenSize(context);
            if (screenSize != null) {
                userDetails.put("screenSize", screenSize);
            }

            boolean collectLocation = dataTrackingConfig.getCollectLocation();
            // Location is read even when collection is off; the flag only decides whether
            // permission may be requested, and only while SDK setup is pending. A null location
            // removes locn, since put drops null values.
            boolean askLocationPermission = collectLocation && EventTracker.initPending;
            JSONObject location = DeviceUtils.getLocation(new LocationProvider(context), askLocationPermission);
            userDetails.put("locn", location);

            String aiqSdkSubType = DeviceUtils.getSdkSubType(context);
            // The sub type, sub version and standby bucket are sent only when non-empty.
            if (!aiqSdkSubType.isEmpty()) {
                userDetails.put("aiq_sdk_sub_type", aiqSdkSubType);
            }

            String aiqSdkSubVersion = DeviceUtils.getSdkSubVersion(context);
            if (!aiqSdkSubVersion.isEmpty()) {
                userDetails.put("aiq_sdk_sub_version", aiqSdkSubVersion);
            }

            String appStandbyBucket = DeviceUtils.getAppStandbyBucket(context);
            if (!appStandbyBucket.isEmpty()) {
                userDetails.put("app_standby_bucket", appStandbyBucket);
            }

        } catch (JSONException e) {
            MinevelLogger.d(e, "exception in fetching user details");
        }
        return userDetails;
    }

    @NonNull
    static byte[] downloadWithRetry(final String urlString) throws IOException {
        final URL url = new URL(urlString);
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        double avgRetryTime = 0.5D;

        final SecureRandom secureRandom = new SecureRandom();
        int retryCount = 0;

        do {
            try {
                // A disconnected connection cannot be used again, so each attempt opens its own.
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // The pause is drawn uniformly from half to one and a half times avgRetryTime
                // seconds, and avgRetryTime then grows by 1.5: first 250–750 ms, then 375–1125 ms,
                // then about 563–1688 ms, which is taken even though no attempt follows.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    //http connection failed

                    double minRetryTime = (0.5D * avgRetryTime);
                    double maxRetryTime = (1.5D * avgRetryTime);
                    Double randomBackOffTimeInMillis = (minRetryTime + (maxRetryTime - minRetryTime) * secureRandom.nextDouble()) * 1000D;
                    MinevelLogger.d("randomBackOffTimeInMillis: %d", randomBackOffTimeInMillis.longValue());
                    try {
                        Thread.sleep(randomBackOffTimeInMillis.longValue());
                    } catch (Exception e) {
                        // An interrupted sleep becomes a RuntimeException that the outer catch
                        // counts as one more failed attempt.
                        throw new RuntimeException("Thread Interrupted");
                    }
                    avgRetryTime = maxRetryTime;
                    MinevelLogger.d("retryCount: %d", retryCount);
                    retryCount++;
                } else {
                    inputStream = connection.getInputStream();
                    byteArrayOutputStream = new ByteArrayOutputStream();

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }

                    return byteArrayOutputStream.toByteArray();
                }
            } catch (Exception e) {
                retryCount++;
                MinevelLogger.d(e, "Exception in downloading");
            } finally {
                // Runs after every attempt, including a successful one after its bytes are copied,
                // so each connection is released.
                if (connection != null) {
                    connection.disconnect();
                }
                BundleUtil.closeQuietly(inputStream);
                BundleUtil.closeQuietly(byteArrayOutputStream);
            }
        } while (retryCount < 3);

        return byteArrayOutputStream == null ? new ByteArrayOutputStream().toByteArray() : byteArrayOutputStream.toByteArray();
    }

    /**
     * On Android O and later the platform reports the current WebView provider; earlier versions
     * look up one fixed package name. The result is never null: an empty string means no version
     * was found.
     */
    public static String getWebViewVersion(Context context) {
        String webViewVersion = null;
        try {
            PackageInfo webViewPackage = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webViewPackage = WebView.getCurrentWebViewPackage();
            } else {
                try {
                    webViewPackage = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                } catch (Throwable e) {
                    MinevelLogger.d(e, "get package info failed");
                }
            }
            if (webViewPackage != null) {
                webViewVersion = webViewPackage.versionName;
            } else {
                // Fall back to the Chrome version in the default user agent
                String userAgent = WebSettings.getDefaultUserAgent(context);
                if (userAgent != null) {
                    try {
                        // Finds a four-part dotted version after the browser token;
                        // group(groupCount()) is group 1, so a token followed by 119.0.6045.163
                        // yields 119.0.6045.163.
                        Matcher m = Pattern.compile("Chrome/(\\d+\\.\\d+\\.\\d+\\.\\d+)").matcher(userAgent);
                        if (m.find()) {
                            webViewVersion = m.group(m.groupCount());
                        }
                    } catch (Throwable e) {
                        MinevelLogger.d(e, "parse user agent failed: %s", userAgent);
                    }
                }
            }
        } catch (Throwable e) {
            MinevelLogger.d(e, "failed to get WebView version");
        }
        return webViewVersion == null ? "" : webViewVersion;
    }

}
