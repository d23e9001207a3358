package com.syleza.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.minevel.aiqua.sdk.BundleUtil;
import com.minevel.aiqua.sdk.EventTracker;
import com.minevel.aiqua.sdk.PushBooster;
import com.minevel.aiqua.sdk.inapp.model.Campaign;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.inapp.model.InAppDataModel;
import com.minevel.aiqua.sdk.internal.HttpRequest;
import com.minevel.aiqua.sdk.repo.EndpointRepository;
import com.minevel.common.MinevelLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class supporting Syleza In-App
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AiqInbox {

    // Statuses are written with name() and read back with valueOf, so renaming a constant breaks
    // reading stored inboxes.
    public enum Status {
        UNREAD,
        READ,
        DELETED
    }

    // Preference key holding a JSON object that maps each notification id to its message.
    static final String AIQ_INBOX = "AIQ_INBOX";

    public final String notificationId;
    public final String image;
    public final String deepLink;
    public final String title;
    public final String text;
    public final JSONObject qgPayload;
    public final long startTime;
    public final long endTime;
    public Status status;

    // Caps both the ids taken from one fetch and the in-memory map. When the map exceeds it,
    // entries are evicted in string key order.
    public static int recordLimit = 50;
    // Keys sort as strings, not numbers. With a limit of 2 and ids "99", "100" and "101", trimming
    // removes "100" first. Read and changed only under the AiqInbox class lock, as the fetch
    // thread changes it.
    public static final TreeMap<String, AiqInbox> inboxes = new TreeMap<>();

    private static Handler handler;
    private static HandlerThread handlerThread;

    /**
     * Loads the stored inbox messages that are currently active into {@link AiqInbox#inboxes}.
     *
     * @param context which is used to fetch active SharedPreferences.
     */
    public static synchronized void loadInboxes(Context context) {
        String json = BundleUtil.getStringPreference(context, AIQ_INBOX);
        // With nothing stored, or an empty object, the in-memory inboxes are left as they are.
        if (json.equals("") || json.equals("{}")) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> iterator = object.keys();
            TreeMap<String, AiqInbox> tempInboxes = new TreeMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject jsonObj = object.getJSONObject(key);
                // Times are in seconds. A missing time reads as 0, so a message without endTime is
                // never active.
                long startTime = jsonObj.optLong("startTime");
                long endTime = jsonObj.optLong("endTime");
                // The window includes the start and excludes the end. For example, startTime 1000
                // is active from 1,000,000 ms. Expired entries are dropped here and vanish from
                // storage at the next store.
                if (System.currentTimeMillis() >= startTime * 1000 &&
                        System.currentTimeMillis() < endTime * 1000) {

                    // A missing field throws, which aborts the whole load and leaves the in-memory
                    // inboxes unchanged.
                    AiqInbox inbox = new AiqInbox(jsonObj.getString("notificationId"),
                            jsonObj.getString("image"),
                            jsonObj.getString("deepLink"),
                            jsonObj.getString("title"),
                            jsonObj.getString("text"),
                            jsonObj.optJSONObject("qgPayload"),
                            jsonObj.getLong("startTime"),
                            jsonObj.getLong("endTime"));

                    inbox.status = Status.valueOf(jsonObj.getString("status"));
                    tempInboxes.put(key, inbox);
                }
            }
            // The map is replaced only after every entry has parsed.
            inboxes.clear();
            inboxes.putAll(tempInboxes);
        } catch (JSONException e) {
            MinevelLogger.d(e, "Load inboxes exception");
        }
    }

    /**
     * Stores the inbox messages in SharedPreferences.
     *
     * @param context which is used to fetch active SharedPreferences.
     */
    static synchronized void storeInboxes(Context context) {
        // Rewrites the whole stored value from memory. An entry that fails to serialize is left
        // out and the rest are still stored.
        JSONObject object = new JSONObject();
        for (String id : inboxes.keySet()) {
            try {
                object.put(id, inboxes.get(id).toJSON());
            } catch (JSONException e) {
                MinevelLogger.d(e, "Store inboxes exception");
            }
        }
        BundleUtil.setStringPreference(AIQ_INBOX, object.toString(), context);
    }

    /**
     * @param context which is used to fetch active SharedPreferences.
     * @param inboxes InboxMessage object which needs to be stored in Memory(appLevel).
     */
    public static synchronized void updateInboxes(Context context, Map<String, AiqInbox> inboxes) {
        // Merges into the static map rather than replacing it. Entries missing from the argument
        // are kept. The parameter hides the static field, hence the qualified AiqInbox.inboxes.
        for (String key : inboxes.keySet()) {
            AiqInbox inbox = inboxes.get(key);
            if (System.currentTimeMillis() >= inbox.startTime * 1000 &&
                    System.currentTimeMillis() < inbox.endTime * 1000) {
                if (AiqInbox.inboxes.containsKey(key)) {
                    // Keeps the earlier READ or DELETED status when a message arrives again.
                    inbox.status = AiqInbox.inboxes.get(key).status;
                }
                AiqInbox.inboxes.put(key, inbox);
            } else {
                AiqInbox.inboxes.remove(key);
            }
        }
        while (AiqInbox.inboxes.size() > recordLimit) {
            AiqInbox.inboxes.pollFirstEntry();
        }
        storeInboxes(context);
    }

    /**
     * Clears all the inboxes from memory.
     */
    public static synchronized void clearAiqInbox() {
        // Clears memory only. The stored copy remains, and loadInboxes brings it back.
        inboxes.clear();
    }

    /**
     * Callback notified with the result of an inbox fetch.
     */
    public interface FetchCallback {
        void onInboxFetched(boolean successful, String message);
    }

    /**
     * Returns an instance of InboxMessage class from the content of an inbox InApp.
     *
     * @param inAppContent of InAppContent class of the inbox type.
     */
    public static AiqInbox getAiqInbox(InAppContent inAppContent) {

        // The id is the decimal form of a long; logEvent parses it back with Long.parseLong.
        String notificationId = Long.toString(inAppContent.getNotificationId());
        String image = inAppContent.getImage();
        String deepLink = inAppContent.getDeepLink();
        String title = inAppContent.getTitle();
        String text = inAppContent.getText();
        JSONObject qgPayload = inAppContent.getQgPayload() != null ? new JSONObject(inAppContent.getQgPayload()) : null;
        long startTime = inAppContent.getStartTime();
        long endTime = inAppContent.getEndTime();

        return new AiqInbox(notificationId, image, deepLink, title, text, qgPayload, startTime, endTime);
    }

    /**
     * @param notificationId Is the unique id associated with each InAppCampaign.
     * @param image          for the InboxMessage
     * @param deepLink       for the InboxMessage
     * @param title          for the InboxMessage
     * @param text           for the InboxMessage
     * @param qgPayload      is attribute used for analytics purpose.
     * @param startTime      when the InboxMessage campaign starts.
     * @param endTime        when the InboxMessage campaign stops.
     */
    AiqInbox(String notificationId, String image, String deepLink, String title, String text,
             JSONObject qgPayload, long startTime, long endTime) {

        this.notificationId = notificationId;
        this.image = image;
        this.deepLink = deepLink;
        this.title = title;
        this.text = text;
        this.qgPayload = qgPayload;
        this.startTime = startTime;
        this.endTime = endTime;
        // New messages start unread; updateInboxes carries over the status of an existing entry
        // with the same id.
        this.status = Status.UNREAD;
    }

    /**
     * Returns the Json form of InboxMessage class.
     *
     * @throws JSONException
     */
    JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("notificationId", notificationId);
        object.put("image", image);
        object.put("deepLink", deepLink);
        object.put("title", title);
        object.put("text", text);
        object.put("qgPayload", qgPayload);
        object.put("startTime", startTime);
        object.put("endTime", endTime);
        object.put("status", status.name());
        return object;
    }

    /**
     * Initiates the process of fetching InApp campaigns from server and process them.
     *
     * @param context  which is used to fetch active SharedPreferences and other purposes.
     * @param callback which is notified when the fetch is done.
     */
    public static void fetchInboxMessages(Context context, FetchCallback callback) {

        if (handlerThread == null) {
            handlerThread = new HandlerThread("InboxFetcher");
        }
        // The thread is started on first use. The handler is rebuilt whenever it is not bound to
        // this thread's looper.
        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }
        if (handler == null || handler.getLooper() != handlerThread.getLooper()) {
            handler = new Handler(handlerThread.getLooper());
        }

        Context appContext = context.getApplicationContext();

        // Each call queues a fetcher with its own context and callback.
        handler.post(new InboxFetcher(appContext, callback));
    }

    static class InboxFetcher implements Runnable {

        Context context;
        FetchCallback callback;

        public InboxFetcher(Context context, FetchCallback callback) {

            this.context = context;
            this.callback = callback;

        }

        @Override
        public void run() {

            SharedPreferences preferences = BundleUtil.getPreferences(context);
            String appId = preferences.getString("appId", "");
            String userId = Long.toString(BundleUtil.getUserId(context));

            // Without an appId the fetch ends without notifying the callback.
            if (appId.equals("")) {
                MinevelLogger.d("fetchInboxMessages: cannot find appId");
                return;
            }

            InputStream stream = null;
            HttpURLConnection networkConnection = null;
            try {
                String url = Uri.parse(new EndpointRepository(context).getUserEndpoint())
                        .buildUpon()
                        .appendQueryParameter("device", "android")
                        .appendQueryParameter("appId", appId)
                        .appendQueryParameter("userId", userId)
                        .appendQueryParameter("inapp", "1")
                        .appendQueryParameter("pushNotifications", PushBooster.enabled ? "1" : "0")
                        .toString();

                networkConnection = (HttpURLConnection) new URL(url).openConnection();

                networkConnection.connect();
                int responseCode = networkConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    callback.onInboxFetched(false, "ResponseCode: " + responseCode);
                    return;
                }

                stream = networkConnection.getInputStream();

                // The whole body is read, so JSON spread over several lines parses too.
                String body = HttpRequest.read(stream);
                Log.d("AiqInbox", body);

                JSONObject response = new JSONObject(body);

                // A push handling failure is contained so the inbox part still runs.
                try {
                    PushBooster.handlePushCampaigns(context, response);
                } catch (Exception ex) {
                    MinevelLogger.d(ex, "Exception in processing push amplification");
                }

                JSONObject inboxJson = response.optJSONObject("inapp");

                // A response without "inapp" ends without notifying the callback and leaves the
                // inboxes untouched.
                if (inboxJson == null) {
                    return;
                }

                Map<String, AiqInbox> inboxes;

                InAppDataModel inappDataModel = InAppDataModel.fromJson(inboxJson);
                List<Campaign> campaigns = inappDataModel.getCampaigns();

                inboxes = new HashMap<>();
                // Takes inbox campaigns in server order and stops once recordLimit ids have been
                // collected.
                for (int i = 0; i < campaigns.size() && inboxes.size() < recordLimit; i++) {
                    // type 4 marks an inbox InApp
                    if (campaigns.get(i).getInApp().getType() == 4) {
                        String id = Long.toString(campaigns.get(i)
                                .getInApp()
                                .getNotificationId());

                        inboxes.put(id, getAiqInbox(campaigns.get(i).getInApp()));
                    }
                }

                updateInboxes(context, inboxes);
                callback.onInboxFetched(true, "");

            } catch (Throwable ex) {
                MinevelLogger.e(ex, "Exception in fetch/add Inbox campaigns");
                EventTracker.getInstance(context).trackException(BundleUtil.buildErrorJson(context, new Exception("Exception in fetch/add Inbox campaigns.", ex)));
                // The app may pass no callback; calling a null one here would throw out of the thread.
                if (callback != null) {
                    callback.onInboxFetched(false, String.valueOf(ex));
                }

            } finally {
                BundleUtil.closeQuietly(stream);
                if (networkConnection != null) {
                    networkConnection.disconnect();
                }
            }
        }
    }

    /**
     * Provides support for logging custom events on the InboxMessage.
     *
     * @param context   which is used to get EventTracker instance.
     * @param eventName can be custom or regular. see {@link EventTracker#trackEventWithCurrency(String, JSONObject, Double, String)}
     * @param jsonObj   contains the key value pair of extra information for the event.
     * @param value     is the price of the product, in case of purchase event/
     * @param currency  is required in case of purchase event.
     */
    public void logEvent(Context context, String eventName, JSONObject jsonObj, Double value, String currency) {

        // When jsonObj is not null, the caller's object gains a "notificationId" entry.
        if (jsonObj == null) {
            jsonObj = new JSONObject();
        }
        try {
            jsonObj.put("notificationId", Long.parseLong(notificationId));
            EventTracker.getInstance(context).trackEventWithCurrency(eventName, jsonObj, value, currency);
        } catch (JSONException e) {
            MinevelLogger.d(e, "Log event exception");
        }
    }

    /**
     * Sets the status of the object of InboxMessage class.
     * @param context which is used to fetch active SharedPreferences.
     * @param status can be {@link Status#READ},{@link Status#DELETED},{@link Status#UNREAD}.
     */
    public void setStatus(Context context, Status status) {
        // The message must still be in inboxes, or this throws NullPointerException. The status is
        // set on the stored instance, which may differ from this object after a refetch.
        synchronized (AiqInbox.class) {
            inboxes.get(notificationId).status = status;
            AiqInbox.storeInboxes(context);
        }
    }
}
