/*
 * Collects facts about the device and the host app as JSON objects or strings for the user
 * details. Each getter reads its own Android or Java API and shares no state with the others. Most
 * catch their expected failure and return null instead of throwing. getAppInfo and getLocation
 * still declare JSONException, and getAppStandbyBucket falls back to "". getSdkSubType and
 * getSdkSubVersion build a new EndpointRepository on each call and return what it reports.
 */
package com.minevel.aiqua.sdk;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.aiqua.sdk.repo.EndpointRepository;
import com.minevel.common.MinevelLogger;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the device and the host app for the user details. Each getter returns null when
 * the fact is not available.
 */
public class DeviceUtils {

    public static JSONObject getAppInfo(Context context) throws JSONException {
        try {
            // Looks up the app's own package with flags 0. This fails only if that package cannot
            // be found, and then the method returns null.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new JSONObject()
                    .put("verCode", info.versionCode)
                    .put("verName", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Null when offline, else "WIFI", "2G", "3G", "4G" or "unknown".
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager, no active network and a network that is not yet
            // connected all count as offline and give null.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return null;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            // A network that is connected but neither Wi-Fi nor mobile, such as Ethernet, gives
            // "unknown".
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "unknown";
            }
            // Maps mobile subtypes to generations. For example, HSPAP gives "3G" and LTE gives
            // "4G". Any subtype not listed, including NR, falls to "unknown".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                default:
                    return "unknown";
            }
        } catch (SecurityException e) {
            MinevelLogger.d(e, "network state permission missing");
            return null;
        }
    }

    /**
     * Play services' advertising id, read by reflection; null when the library is absent.
     */
    public static JSONObject getAdvertisingInfo(Context context) {
        try {
            // Reflection means Play services' ads library is only needed at run time. A missing
            // class throws ClassNotFoundException, and the catch below turns it into null.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method getId = info.getClass().getMethod("getId");
            Method limited = info.getClass().getMethod("isLimitAdTrackingEnabled");
            // put with a null value removes the key, so a null id leaves no "aid" entry.
            return new JSONObject()
                    .put("aid", getId.invoke(info))
                    .put("limitAdTracking", limited.invoke(info));
        } catch (Throwable t) {
            MinevelLogger.d("advertising id not available: %s", t);
            return null;
        }
    }

    public static JSONObject getDeviceInfo(Context context) {
        try {
            return new JSONObject()
                    .put("make", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("apiLevel", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject getScreenSize(Context context) {
        try {
            // The metrics come from the current resources, so width and height follow the present
            // orientation. density is the dpi bucket value, for example 420.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return new JSONObject()
                    .put("width", metrics.widthPixels)
                    .put("height", metrics.heightPixels)
                    .put("density", metrics.densityDpi);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject getStorageInfo() {
        try {
            // Measures the data partition. Both sizes are in bytes as longs, and any failure in
            // StatFs gives null.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            return new JSONObject()
                    .put("total", stat.getTotalBytes())
                    .put("free", stat.getAvailableBytes());
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getLanguage() {
        // The ISO language code of the default locale, for example "ja"; never null.
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZone() {
        // The default zone's ID, for example "Asia/Tokyo"; never null.
        return TimeZone.getDefault().getID();
    }

    /**
     * The GPS fix if there is one, else the network fix; null when the flag is off or no fix is
     * known.
     */
    public static JSONObject getLocation(LocationProvider provider, boolean fetch) throws JSONException {
        // When fetch is false the provider is not consulted at all.
        if (!fetch) {
            return null;
        }
        // The GPS fix is preferred; the network fix is read only when GPS has none.
        Location location = provider.getGpsLocation();
        if (location == null) {
            location = provider.getNetworkLocation();
        }
        if (location == null) {
            return null;
        }
        // accuracy is in metres and speed in metres per second. The timestamp is truncated from
        // milliseconds to seconds, so 12345678 ms becomes 12345.
        return new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("altitude", location.getAltitude())
                .put("accuracy", location.getAccuracy())
                .put("speed", location.getSpeed())
                .put("timestamp", location.getTime() / 1000);
    }

    public static String getSdkSubType(Context context) {
        return new EndpointRepository(context).getSdkSubType();
    }

    public static String getSdkSubVersion(Context context) {
        return new EndpointRepository(context).getSdkSubVersion();
    }

    /**
     * The app's standby bucket number as text, "" before API 28.
     */
    public static String getAppStandbyBucket(Context context) {
        // Standby buckets exist from API 28 (P) on. Before that, and when the service is missing,
        // the answer is "". A result looks like "10" for the active bucket or "40" for rare.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return "";
        }
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        return usm == null ? "" : String.valueOf(usm.getAppStandbyBucket());
    }
}
