/*
 * Keeps received push notifications, and (notificationId, rno) pairs, as JSON array strings in
 * preferences and reads them back. storeNotification stamps each notification and appends it, then
 * keeps the array within a configurable cap, either by dropping expired entries or by dropping the
 * oldest ones. storeNotificationTuple keeps a short rolling list of pairs, which
 * containsNotificationTuple scans to detect a repeat. Every change rewrites the whole array
 * string, so a read-modify-write by one caller is not atomic against another.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.minevel.common.MinevelLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotificationStorage {

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside the
     * synchronized formatDate. No time zone is set, so it formats in the default zone and the
     * output carries no offset.
     */
    private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);

    /**
     * Being static synchronized, this locks the class, so concurrent callers format one at a time.
     */
    private static synchronized String formatDate(Date date) {
        return isoFormat.format(date);
    }

    /**
     * Return a new set of notifications with notifications that are not expired
     * (all of them when notification storage is enabled).
     */
    static JSONArray filterExpired(Context context, JSONArray currentNotifications, Long currentTime) {
        JSONArray filteredNotifications = new JSONArray();
        // Remove expired notifications
        for (int i = 0; i < currentNotifications.length(); i++) {
            try {
                // When storage is enabled, every parseable entry is kept whatever its expiry.
                boolean storageEnabled =
                        BundleUtil.getBooleanPreference(context, "pushNotificationStorageEnabled", false);
                JSONObject notification = currentNotifications.getJSONObject(i);
                // A missing expiry counts as 0, so such entries are dropped unless storage is
                // enabled. The bound is inclusive: expiry 1000 at currentTime 1000 is dropped.
                // storeNotification passes BundleUtil.currentTimeSeconds() here.
                if (!storageEnabled && notification.optLong("expiry", 0) <= currentTime) {
                    continue;
                }
                filteredNotifications.put(notification);
            } catch (JSONException e) {
                // A malformed entry is skipped and the loop carries on, so the result can be
                // shorter than the input.
                MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
            }
        }
        return filteredNotifications;
    }

    static void clearStoredNotifications(Context context) {
        // This empties the list by writing "[]" rather than removing the key, so later reads parse
        // an empty array.
        BundleUtil.setStringPreference("notificationStringArray", "[]", context);
    }

    /**
     * Removes a notification from the stored notifications array at the given index.
     */
    static void removeStoredNotification(Context context, int index) {
        JSONArray oldNotificationArray = getStoredNotificationArray(context);
        JSONArray newNotificationArray = new JSONArray();
        String key = "notificationStringArray";
        // An out-of-range index leaves the stored array untouched.
        if (index < 0 || index >= oldNotificationArray.length()) {
            return;
        }
        // Later entries shift down by one: [a, b, c] with index 1 becomes [a, c].
        for (int i = 0; i < oldNotificationArray.length(); i++) {
            if (i != index) {
                try {
                    newNotificationArray.put(oldNotificationArray.get(i));
                } catch (JSONException e) {
                    MinevelLogger.d(e, "Exception");
                }
            }
        }
        BundleUtil.setStringPreference(key, newNotificationArray.toString(), context);
    }

    static void storeNotification(Context context, JSONObject savedNotification) {
        // add qg timestamp if available
        if (savedNotification != null) {
            try {
                // The caller's object is changed in place, so the caller sees the added timestamp
                // too.
                savedNotification.put("qgTimestamp", formatDate(new Date()));
            } catch (JSONException e) {
                MinevelLogger.d(e, "Exception");
            }
        }
        JSONArray storedNotificationArray = null;
        String notifications = BundleUtil.getStringPreference(
                context, "notificationStringArray", "[]");
        String key = "notificationStringArray";
        long maxStoredNotifications = BundleUtil.getLongPreference(
                context, "maxNumStoredNotifications", 20L);
        try {
            storedNotificationArray = new JSONArray(notifications);
            int numStored = storedNotificationArray.length();
            // Below the cap, expired entries are filtered out before appending. At or above the
            // cap, nothing is filtered and only the oldest entries are trimmed.
            if (numStored < maxStoredNotifications) {
                // Remove expired notifications
                storedNotificationArray = filterExpired(context, storedNotificationArray, BundleUtil.currentTimeSeconds());
                // Add notification last
                storedNotificationArray.put(savedNotification);
            } else {
                JSONArray newerNotifications = new JSONArray();
                // The new entry is appended first, then the last maxStoredNotifications entries
                // are kept. With a cap of 20 and 20 stored, the array grows to 21, shift is 1, and
                // indices 1..20 are copied to 0..19, dropping the oldest. If the cap was lowered
                // to 20 while 25 are stored, shift becomes 6.
                storedNotificationArray.put(savedNotification);
                int limitation = ((int) maxStoredNotifications);
                int shift = storedNotificationArray.length() - limitation;
                for (int i = shift; i < storedNotificationArray.length(); i++) {
                    // Remember that i is the loop counter of the original array while "index" is for new subset
                    int index = i - shift;
                    newerNotifications.put(index, storedNotificationArray.opt(i));
                }
                storedNotificationArray = new JSONArray(newerNotifications.toString());
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
        }
        // If the stored string fails to parse, the array stays null and the stored value is not
        // overwritten.
        if (storedNotificationArray != null) {
            BundleUtil.setStringPreference(key, storedNotificationArray.toString(), context);
        }

        MinevelLogger.d("Stored Notifications");
        if (storedNotificationArray != null) {
            MinevelLogger.d("Number of stored notifications: %d", storedNotificationArray.length());
            MinevelLogger.d("Notifications: %s", storedNotificationArray);
        }
        MinevelLogger.d("Current time: %d" + BundleUtil.currentTimeSeconds());
    }

    /**
     * A match needs both notificationId and rno to be equal. A parse error or a missing field
     * before any match ends the scan and returns false.
     */
    static boolean containsNotificationTuple(Context context, long notificationId, long rno) {
        boolean isDuplicated = false;
        try {
            String notifications = BundleUtil.getStringPreference(context,
                    "notificationTupleArray", "[]");
            JSONArray storedNotificationArray = new JSONArray(notifications);
            for (int i = 0; i < storedNotificationArray.length(); i++) {
                JSONObject notificationTuple = storedNotificationArray.getJSONObject(i);
                if (notificationId == notificationTuple.getLong("notificationId") &&
                        rno == notificationTuple.getLong("rno")) {
                    isDuplicated = true;
                    break;
                }
            }
        } catch (Exception e) {
            MinevelLogger.d(e, "Error in loading notificationTuple in to array");
        }
        return isDuplicated;
    }

    /**
     * Returns the raw stored string, "[]" if the key is absent, without parsing it.
     */
    static String getStoredNotificationString(Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(),
                Context.MODE_PRIVATE);

        return preferences.getString("notificationStringArray", "[]");
    }

    static void storeNotificationTuple(Context context, long notificationId, long rno) {
        String notifications = BundleUtil.getStringPreference(
                context, "notificationTupleArray", "[]");
        String key = "notificationTupleArray";
        JSONArray storedNotificationArray = null;
        try {
            JSONObject tupleObj = new JSONObject();
            tupleObj.put("notificationId", notificationId);
            tupleObj.put("rno", rno);
            storedNotificationArray = new JSONArray(notifications);
            // Uses a fixed cap of 10 with the same trimming as storeNotification: 10 stored become
            // 11, shift is 1, and the last 10 are kept.
            int tupleLimit = 10;
            int numStored = storedNotificationArray.length();
            if (numStored < tupleLimit) {
                storedNotificationArray.put(tupleObj);
            } else {
                JSONArray newerNotifications = new JSONArray();
                storedNotificationArray.put(tupleObj);
                int shift = storedNotificationArray.length() - tupleLimit;
                for (int i = shift; i < storedNotificationArray.length(); i++) {
                    // Remember that i is the loop counter of the original array while "index" is for new subset
                    int index = i - shift;
                    newerNotifications.put(index, storedNotificationArray.opt(i));
                }
                storedNotificationArray = new JSONArray(newerNotifications.toString());
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notification tuple string in to array");
        }
        if (storedNotificationArray != null) {
            BundleUtil.setStringPreference(key, storedNotificationArray.toString(), context);
        }
        if (storedNotificationArray != null) {
            MinevelLogger.d("Number of stored notification tuples: %d", storedNotificationArray.length());
        }
    }

    /**
     * An absent key yields an empty array. A stored string that is not a valid JSON array yields
     * null, so callers must handle null.
     */
    static JSONArray getStoredNotificationArray(Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences("com.syleza.sdk.settings" + context.getPackageName(),
                Context.MODE_PRIVATE);

        String storedNotifications = preferences.getString("notificationStringArray", "[]");
        JSONArray storedNotificationArray;

        try {
            storedNotificationArray = new JSONArray(storedNotifications);
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
            storedNotificationArray = null;
        }
        return storedNotificationArray;
    }
}
