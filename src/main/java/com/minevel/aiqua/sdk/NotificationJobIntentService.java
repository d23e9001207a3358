/*
 * Runs queued push work on a background worker and routes each item by its intent action. Clicks,
 * deletions, user-detail requests, carousel frame switches and raw "QG" push messages each take
 * their own path. A "QG" message is parsed and any drip push is prefetched and scheduled. The
 * message is then de-duplicated, checked for blackout, expiry, channel and network, and shown as
 * an animation, a carousel or a basic notification, with an event logged at each stage. Carousel
 * frames are kept in a static cache and a preference, so later frame-switch work can redraw one by
 * index. The static running flag and currentAnimation let a background AnimationTask stop when a
 * notification is cancelled, deleted or replaced.
 */
package com.minevel.aiqua.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.AiquaJobIntentService;
import androidx.core.app.JobIntentService;

import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.aiqua.sdk.notification.NotificationManagerHelper;
import com.minevel.aiqua.sdk.notification.NotificationState;
import com.minevel.common.MinevelLogger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationJobIntentService extends AiquaJobIntentService {
  /**
   * True while an animation started by startAnimation may keep drawing. Cancelling, deleting,
   * switching frames and processNotification all clear it, and a finishing task clears it too. It
   * is volatile because AnimationTask reads it on its own thread.
   */
  private static volatile boolean running = false;
  /** The animation that may draw; an older task still looping stops and leaves the flag alone. */
  private static volatile AnimationTask currentAnimation;
  /**
   * Static cache of the carousel frames, shared by every instance of the service. When null it is
   * reloaded from the "notificationList" preference. clearNotificationList empties only this cache
   * and leaves the preference in place.
   */
  private static JSONArray notificationList;
  /**
   * Set by initContext at the start of each onHandleWork; every instance helper that uses it
   * depends on that call having happened first.
   */
  private Context context;

  // display a notification with the specified image position (index)
  // the image position can be out of the array bounds
  private void displayNotificationAt(int pos) throws Exception {
    // Returns null only when neither the cache nor the preference holds a list.
    JSONArray notificationList = getNotificationList();
    if (notificationList == null) {
      MinevelLogger.d("notificationList is empty");
      return;
    }
    // convert 'index' to the valid bound
    // it is mapped between '0' and 'size-1'
    int overflowIndex = pos + notificationList.length();
    int mappedIndex = overflowIndex % notificationList.length();
    displayBasicNotification(notificationList.getJSONObject(mappedIndex));
  }

  @SuppressLint("MissingPermission")
  private static void closeSystemDialogs(Context context) {
    // The platform restricts ACTION_CLOSE_SYSTEM_DIALOGS for apps targeting Android 12 (S) or
    // later, so the broadcast is sent only for older targets.
    if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
      return;
    }
    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
  }

  /**
   * Clearing running first stops a looping animation; otherwise its next show() would post the
   * notification again right after the cancel.
   */
  static void cancelNotification(Context context, int androidNotificationId) {
    resetRunningFlag();
    NotificationManagerHelper.getInstance(context).cancel(androidNotificationId);
  }

  /**
   * Builds the "qg_carousel_clicked" event and leaves out fields that are null. Keys copied from
   * qgPayload come last, so a key named "title" or "message" in the payload replaces the value
   * from the link.
   */
  private void logCarouselClicked(
      Context context, long notificationId, String clickedImage, String clickedLink, String title,
      String message, Bundle qgPayload) {
    try {
      JSONObject properties = new JSONObject();
      properties.put("notificationId", notificationId);
      if (clickedImage != null) {
        properties.put("image", clickedImage);
      }
      if (clickedLink != null) {
        properties.put("deepLink", clickedLink);
      }
      if (title != null) {
        properties.put("title", title);
      }
      if (message != null) {
        properties.put("message", message);
      }
      if (qgPayload != null) {
        for (String key : qgPayload.keySet()) {
          properties.put(key, qgPayload.get(key));
        }
      }
      EventTracker.getInstance(context).trackEventWithParams("qg_carousel_clicked", properties);
    } catch (JSONException e) {
      // A JSON failure drops this event only; the click handling that called it still goes on.
      MinevelLogger.d(e, "Log carousel clicked event exception");
    }
  }

  /**
   * Handles a click or action whose deep link is not a "notify" link: it dismisses, records the
   * click, runs any share or copy action, and then opens a link or the app.
   */
  private void handleNotificationIntent(Context context, Intent intent) {
    int androidNotificationId = intent.getIntExtra("androidNotificationId", NotificationBuilder.ANDROID_NOTIFICATION_ID);
    // The share-phone, persistent-email, copy-code and copy-persistent actions leave the
    // notification and its channel in place; any other click removes both.
    if (!intent.getBooleanExtra("sharePhoneNumber", false)
        && !intent.getBooleanExtra("shareEmailPersistent", false)
        && !intent.getBooleanExtra("copyCode", false)
        && !intent.getBooleanExtra("copyPersistent", false)) {
      cancelNotification(context, androidNotificationId);
      // Notification channels exist only from Android O (API 26), so the channel is deleted only
      // there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        String androidNotificationChannelId =
            intent.getStringExtra("androidNotificationChannelId");
        NotificationManagerHelper.getInstance(context).deleteChannel(androidNotificationChannelId);
      }
    }
    String action = intent.getAction();
    JSONObject data = new JSONObject();
    try {
      // A missing notificationId is recorded as 0.
      long notificationId = intent.getLongExtra("notificationId", 0);
      data.put("notificationId", notificationId);
      // The click time is saved before any branch, so every click path below records it.
      BundleUtil.saveLastClickTime(context, notificationId);
      if (intent.hasExtra("actionId")) {
        data.put("actionId", intent.getStringExtra("actionId"));
      }
      if (intent.getBooleanExtra("shareEmail", false)) {
        // getExtras() is non-null here because the shareEmail flag was just read from it.
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
        // context.
        Intent emailReplyIntent = new Intent(context, QuickReplyActivity.class);
        for (String key : intent.getExtras().keySet()) {
          MinevelLogger.d("inside nip- key: %s value: %s", key, intent.getExtras().get(key));
        }
        emailReplyIntent.putExtras(intent.getExtras());
        emailReplyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        emailReplyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        closeSystemDialogs(context);
        context.startActivity(emailReplyIntent);
      }
      if (intent.getBooleanExtra("sharePhoneNumber", false)) {
        Intent phoneReplyIntent = new Intent(context, QuickReplyActivity.class);
        if (intent.getExtras() != null) {
          for (String key : intent.getExtras().keySet()) {
            MinevelLogger.d("inside nip- key: %s value: %s", key, intent.getExtras().get(key));
          }
          phoneReplyIntent.putExtras(intent.getExtras());
          phoneReplyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          phoneReplyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          closeSystemDialogs(context);
          context.startActivity(phoneReplyIntent);
        }
      }
      // Copies qgPayload's "qgTextToCopy" to the clipboard and then returns, so a copy action
      // never opens a link or the app.
      if (intent.getBooleanExtra("copyCode", false) && intent.hasExtra("qgPayload")) {
        ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(
            "qgTextToCopy", intent.getBundleExtra("qgPayload").getString("qgTextToCopy"));
        clipboard.setPrimaryClip(clip);
        final Bundle extras = intent.getBundleExtra("qgPayload");
        if (extras != null) {
          // ShowToast from handler
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(context, extras.getString("qgToast"), Toast.LENGTH_LONG).show();
            }
          });
        }
        EventTracker.getInstance(context).trackEventWithParams(action, data);
        return;
      }
      // Other clicks are tracked under the intent's own action name, such as
      // "notification_clicked" or "actionClicked".
      EventTracker.getInstance(context).trackEventWithParams(action, data);
      // The test uses hasExtra, not the value, so an intent that carries either share flag, even
      // as false, stops here and opens nothing.
      if (intent.hasExtra("shareEmail") || intent.hasExtra("sharePhoneNumber")) {
        return;
      }
      boolean poll = intent.getBooleanExtra("poll", false);
      if (intent.hasExtra("actionId") && poll) {
        // Should not open any deeplink or start home activity if this is a button with "poll".
        return;
      }
    } catch (JSONException e) {
      // A JSON failure skips the early returns above, so the deep link or launch intent below is
      // still opened.
      MinevelLogger.d(e, "JSONException");
    }
    String deepLink = intent.hasExtra("deepLink") ? intent.getStringExtra("deepLink") : null;
    Bundle qgPayload =
        intent.hasExtra("qgPayload") ? intent.getBundleExtra("qgPayload") : null;
    // A null deepLink makes displayDeepLink open the app's launch intent instead.
    displayDeepLink(context, deepLink, qgPayload);
  }

  /**
   * Runs when the user removes a notification. Besides cancelling it and deleting its channel,
   * this is where a scheduled drip push gets queued.
   */
  private void handleDeleteIntent(Context context, Bundle extras) {
    if (extras == null) {
      // Even deleted event was fired, this is an empty intent.
      // So ignore it.
      return;
    }
    // A missing id falls back to 0, not to NotificationBuilder.ANDROID_NOTIFICATION_ID as the
    // click paths do.
    int androidNotificationId = extras.getInt("androidNotificationId", 0);
    resetRunningFlag();
    cancelNotification(context, androidNotificationId);
    // displayDripPush enqueues the stored drip message only when one exists and
    // EventTracker.clickPending is set.
    displayDripPush();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String androidNotificationChannelId = extras.getString("androidNotificationChannelId");
      NotificationManagerHelper.getInstance(context).deleteChannel(androidNotificationChannelId);
    }
  }

  /**
   * Opens the deep link as ACTION_VIEW. Without a link it opens the package's launch intent, which
   * is null for a package with no launcher activity, and then nothing is opened.
   */
  private static void displayDeepLink(Context context, String deepLink, Bundle qgPayload) {
    MinevelLogger.d("Inside display deepLink");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    if (deepLink != null) {
      MinevelLogger.d("%s - %s", "deepLink", deepLink);
      intent.setData(Uri.parse(deepLink));
    } else {
      intent = context.getPackageManager().getLaunchIntentForPackage(
          context.getApplicationContext().getPackageName());
    }
    if (intent == null){
      return;
    }
    if (qgPayload != null) {
      // Payload extras are merged into the opened intent so the destination activity can read
      // them.
      intent.putExtras(qgPayload);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    closeSystemDialogs(context);
    context.startActivity(intent);
    MinevelLogger.d("End of display deepLink");
  }

  /**
   * The "pos" query parameter of a next or prev link names the target frame and defaults to 0. A
   * non-numeric value throws NumberFormatException, which onHandleWork catches.
   */
  private void handleCarouselNavigation(Uri deepLink) {
    String posStr = deepLink.getQueryParameter("pos");
    int pos = Integer.parseInt(posStr != null ? posStr : "0");
    Intent intent = new Intent(context, NotificationJobIntentService.class);
    intent.setAction("displayCorrespondingFrame");
    intent.putExtra("pos", pos);
    // The switch is queued as new work, so it runs through onHandleWork's
    // "displayCorrespondingFrame" branch, which clears running and wraps pos.
    NotificationJobIntentService.enqueueWork(context, intent);
  }

  /**
   * Entry point for a raw push. Drip and storage steps run first; the message type then picks user
   * details, logger settings or display.
   */
  private void processQgMessage(Bundle extras) throws Exception {
    if (extras == null) {
      return;
    }
    String jsonStr = extras.getString("message");
    // The source defaults to "aiq_source_fcm". Only "aiq_source_push_booster" changes anything,
    // adding an extra event in logNotificationReceived.
    String source = extras.getString("aiq_push_source_key", "aiq_source_fcm");
    MinevelLogger.d("Message processing started");
    // isValidIntent has already parsed this string, so "message" is present and holds valid JSON
    // here.
    JSONObject qgMessage = new JSONObject(jsonStr);
    // The drip push is handled before the type check, so even an unsupported creative type
    // schedules its drip.
    processDripPush(qgMessage);
    String type = qgMessage.optString("type");
    // Creative types are logged as received, with their blackout and expiry state, but are never
    // stored or displayed.
    if (BundleUtil.isOneOf(type, PushTypes.CREATIVE_TYPES)) {
      MinevelLogger.e("This push type (" + type + ") is not supported.");
      long notificationTime = System.currentTimeMillis();
      NotificationState inBlackoutWindowState =
          BundleUtil.checkBlackout(qgMessage, notificationTime);
      NotificationState expiredState =
          BundleUtil.checkExpiration(qgMessage, notificationTime);
      logNotificationReceived(
          qgMessage, source, notificationTime, inBlackoutWindowState, expiredState);
      return;
    }
    boolean pushNotificationStorageEnabled =
        BundleUtil.getBooleanPreference(context, "pushNotificationStorageEnabled", false);
    // Storage needs a listed type, a first run, and either an "expiry" value or the storage
    // preference turned on. isNull is true both for a missing key and for a JSON null.
    if (BundleUtil.isOneOf(
            type, "basic", "banner", "carousel", "slider", "animation", "copyText",
            "fetchEmail", "fetchPhone")
        && qgMessage.optBoolean("firstRun", true)
        && (!qgMessage.isNull("expiry") || pushNotificationStorageEnabled)) {
      NotificationStorage.storeNotification(context, qgMessage);
    }
    // optString gives "" when the type is missing, so such a message falls through to
    // processNotification and is shown as a basic push.
    if (type.equalsIgnoreCase("get_user_details")) {
      sendUserDetailsWithLocation(qgMessage);
    } else if (type.equalsIgnoreCase("settings")
        && qgMessage.optBoolean("eld", false)) {
      // The "eld" flag replaces the logger with the default one from the application context. The
      // false argument's meaning is defined by MinevelLogger.
      MinevelLogger.setLogger(
          MinevelLogger.getDefaultLogger(getApplicationContext(), false));
      MinevelLogger.d("enable local debug from push");
    } else {
      processNotification(qgMessage, source);
    }
    MinevelLogger.d("Message processing completed");
  }

  private void saveNotificationList(JSONArray notificationList) {
    // The preference is written first and the static cache second, so a cache rebuilt from the
    // preference matches. this.notificationList refers to the static field.
    BundleUtil.setStringPreference("notificationList", notificationList.toString(), context);
    this.notificationList = notificationList;
  }

  private void displayBasicNotification(JSONObject jsonObj) throws Exception {
    // The message's type is passed to the builder, and the whole message becomes its content.
    NotificationBuilder builder =
        new NotificationBuilder(context, jsonObj.optString("type"));
    builder.setContent(jsonObj);
    builder.show();
  }

  /**
   * Shows one push, keeping this order: stop any animation, de-duplicate, log receipt, apply
   * blocks, check the channel and network, display, then log the display.
   */
  private void processNotification(
      JSONObject jsonObj, String source)
          throws Exception {
    // Cleared at the very top, so an earlier animation stops even when this push is later dropped
    // as a duplicate or blocked.
    resetRunningFlag();
    // First-run messages are de-duplicated by notificationId and rno, with rno defaulting to 0. A
    // repeat pair returns silently with no events, while reruns skip both the check and the
    // storage. A missing notificationId makes getLong throw.
    if (jsonObj.optBoolean("firstRun", true)) {
      if (NotificationStorage.containsNotificationTuple(
              context, jsonObj.getLong("notificationId"),
              jsonObj.optLong("rno", 0))) {
        return;
      }
      NotificationStorage.storeNotificationTuple(
          context, jsonObj.getLong("notificationId"), jsonObj.optLong("rno", 0));
    }
    long notificationTime = System.currentTimeMillis();
    NotificationState inBlackoutWindowState =
        BundleUtil.checkBlackout(jsonObj, notificationTime);
    NotificationState expiredState =
        BundleUtil.checkExpiration(jsonObj, notificationTime);
    logNotificationReceived(
        jsonObj, source, notificationTime, inBlackoutWindowState, expiredState);
    // Allow to send "notification_received" event even if the push is blocked.
    if (inBlackoutWindowState == NotificationState.BLOCK
        || expiredState == NotificationState.BLOCK) {
      logNotificationBlocked(jsonObj);
      return;
    }

    String channelId =
        BundleUtil.resolveChannelId(jsonObj);
    // A null channel id means no channel check; a known but inactive channel drops the push
    // without any event.
    if (channelId != null
        && !BundleUtil.isChannelActive(context, channelId)) {
      return;
    }

    // Example: a required "4g" against a current "3g" compares rank 2 with rank 3, so the network
    // is incompatible.
    boolean isCompatibleNetworkType =
        isNetworkCompatible(jsonObj.optString("networkType"));
    // The result is written into the message itself, so the builders below, which take jsonObj as
    // content, receive it with the rest.
    jsonObj.put("isCompatibleNetworkType", isCompatibleNetworkType);
    // Text only should be shown in 2G case
    if (!isCompatibleNetworkType) {
      EventTracker.getInstance(context).trackException(
          BundleUtil.buildErrorJson(context, new Exception("Incompatible network type")));
      MinevelLogger.d("Incompatible network type");
      // On an incompatible network the push is dropped unless "showTextOnly" is true.
      if (!jsonObj.optBoolean("showTextOnly", false)) {
        return;
      }
    }

    try {
      String type = jsonObj.optString("type");
      if (type.equalsIgnoreCase("animation")) {
        // running was cleared at the top, so a new task starts here; an older task stops once
        // currentAnimation no longer points to it.
        startAnimation(jsonObj);
      } else if (type.equalsIgnoreCase("slider")
          || type.equalsIgnoreCase("carousel")) {
        displayCarousel(jsonObj);
      } else {
        // normal notification
        // treat unknown notification type as a normal push
        displayBasicNotification(jsonObj);
      }
      logNotificationDisplayed(jsonObj);
    }
    catch(Exception displayException){
      // Fallback: rebuild a plain basic notification from the title, message, id, payload and
      // channel. If title or message is missing, getString throws and the fallback is skipped.
      try {
        String title = jsonObj.getString("title");
        String body = jsonObj.getString("message");
        long notificationId = jsonObj.getLong("notificationId");
        JSONObject qgPayload = jsonObj.optJSONObject("qgPayload");
        JSONObject data = new JSONObject();
        data.put("source", "QG");
        data.put("notificationId", notificationId);
        data.put("title", title);
        data.put("message", body);
        data.put("qgPayload", qgPayload);
        data.put("type", "basic");
        if(jsonObj.has("channelId")) {
          data.put("channelId", jsonObj.getString("channelId"));
        }
        displayBasicNotification(data);
        logNotificationDisplayed(jsonObj);
      }
      catch(Exception ex){
        MinevelLogger.d(ex, "Exception is displaying basic notification on qg_exception");
      }
      // The original display failure is rethrown even when the fallback succeeded, so onHandleWork
      // still reports it.
      throw new Exception(displayException);
    }
  }

  private void logNotificationReceived(
      JSONObject jsonObj, String source, long notificationTime,
      NotificationState inBlackoutWindowState, NotificationState expiredState)
          throws JSONException {
    // Receipts are sent only for first runs whose sendReceipt is not false. A requeued drip push
    // has sendReceipt set to false, so it sends no second receipt.
    boolean sendReceipt = jsonObj.optBoolean("sendReceipt", true);
    boolean firstRun = jsonObj.optBoolean("firstRun", true);
    long notificationId = jsonObj.getLong("notificationId");
    if (sendReceipt && firstRun) {
      JSONObject data = new JSONObject();
      data.put("notificationId", notificationId);
      // Device time is sent in seconds: 123456789 ms becomes 123456.
      data.put("device_time", notificationTime / 1000);
      data.put("in_blackout_window", inBlackoutWindowState.isActive());
      data.put("expired", expiredState.isActive());
      EventTracker.getInstance(context).trackEventWithParams("notification_received", data);
      if (source.equalsIgnoreCase("aiq_source_push_booster")) {
        EventTracker.getInstance(context).trackEventWithParams("aiq_pb_received", data);
      }
    }
  }

  /**
   * Accepts only a non-null intent with a known action. A "QG" intent must also carry a "message"
   * JSON whose source is "QG".
   */
  public static boolean isValidIntent(Intent intent) {
    if (intent == null) {
      return false;
    } else if (intent.getAction() == null
        || !isKnownAction(intent.getAction())) {
      return false;
    } else if ("QG".equals(intent.getAction())) {
      if (intent.getExtras() != null && isQgBundle(intent.getExtras())) {
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

  private boolean isNetworkCompatible(String requestedNetworkType) {
    String currentNetworkType =
        DeviceUtils.getNetworkType(this.context);
    // Unlisted names rank -1. An unlisted current type is therefore below any listed requirement,
    // while an unlisted or empty requested type is always met. "unknown" ranks highest, so it
    // meets every requirement, and null inputs skip the test.
    List<String> networkTypeRank = Arrays.asList(
        null, "2g", "3g", "4g", "wifi", "unknown");
    if (currentNetworkType != null
        && requestedNetworkType != null
        && networkTypeRank.indexOf(currentNetworkType.toLowerCase())
        < networkTypeRank.indexOf(
            requestedNetworkType.toLowerCase())) {
      return false;
    }
    return true;
  }

  /**
   * Builds one builder per image in the object stored under the type key. The shared jsonObj is
   * changed in place, so after the loop its contentImageUrl holds the last image. Missing strategy
   * or images throw NullPointerException.
   */
  private static List<NotificationBuilder> buildCarouselItems(
      Context context, JSONObject jsonObj) throws Exception {

    String type = jsonObj.optString("type");
    JSONObject strategy = jsonObj.optJSONObject(type);
    JSONArray images = strategy.optJSONArray("images");
    List<NotificationBuilder> builders =
        new ArrayList<>(images.length());
    for (int i = 0; i < images.length(); ++i) {
      NotificationBuilder builder =
          new NotificationBuilder(context, type);
      jsonObj.put("contentImageUrl", images.get(i));
      builder.setContent(jsonObj);
      builders.add(builder);
    }
    return builders;
  }

  /**
   * Builds one frame for each item. Frame i shows visibleStep items from i onward, wrapping around
   * the end: a carousel of 4 has frame 3 showing items 3, 0 and 1, while a slider shows one item
   * per frame. Images are prefetched into MediaCache as they are placed.
   */
  private JSONArray buildCarouselJson(JSONObject jsonObj)
      throws IOException, JSONException {
    JSONArray frames = new JSONArray();
    int visibleStep = 3;
    String type = jsonObj.optString("type");
    JSONArray arrayItems = jsonObj.optJSONArray(type);
    if (type.equalsIgnoreCase("slider")) {
      visibleStep = 1;
    }
    boolean closeNotificationOnItemClick = jsonObj.optBoolean(
        "closeNotificationOnItemClick");
    for (int i = 0; i < arrayItems.length(); ++i) {
      // The message is deep-copied through toString, so each frame can hold its own pos, deepLink
      // and items.
      JSONObject data = new JSONObject(jsonObj.toString());
      data.put("pos", i);
      String link = data.optString("deepLink", "home");
      data.put(
          "deepLink",
          new Uri.Builder()
              .scheme("notify")
              .authority("click")
              .appendQueryParameter("deepLink", link)
              .appendQueryParameter("pos", String.valueOf(i))
              .appendQueryParameter("head", String.valueOf(true))
              .appendQueryParameter("closeNotificationOnItemClick",
                                    String.valueOf(closeNotificationOnItemClick))
              .build()
              .toString());
      JSONArray frameItems = new JSONArray();
      for (int j = 0; j < visibleStep; ++j) {
        int currentItemIndex = (i + j) % arrayItems.length();
        JSONObject item = arrayItems.getJSONObject(currentItemIndex);
        String imageUrl =
            item.optString("image");
        MediaCache.loadImage(this.context, imageUrl);
        // Item objects are shared between frames, but each gets its own index as pos, so the
        // shared value stays consistent.
        item.put("pos", currentItemIndex);
        frameItems.put(j, item);
      }

      data.put(type, frameItems);
      // isCarouselV2 is true only for a carousel whose every frame has a title or a message.
      data.put(
          "isCarouselV2", isCarouselComplete(jsonObj));
      if (jsonObj.has("iconImage")) {
        data.put("iconImage", jsonObj.getString("iconImage"));
      }
      frames.put(data);
    }
    MinevelLogger.d("JSONArray: %s ", frames);
    return frames;
  }

  static void clearNotificationList() {
    notificationList = null;
  }

  /**
   * All work for this service uses job id 1000. Any Throwable is logged and reported rather than
   * thrown, so callers cannot tell whether the work was queued.
   */
  public static void enqueueWork(Context context, Intent work) {
    try {
      JobIntentService.enqueueWork(
          context, NotificationJobIntentService.class, 1000, work);
      MinevelLogger.d("enqueue work: %d, %s", 1000, work);
    } catch (Throwable tr) {
      MinevelLogger.w(tr, "failed to enqueue work: %d, %s", 1000, work);
      EventTracker.getInstance(context).trackException(
          BundleUtil.buildErrorJson(context, tr));
    }
  }

  // ---------------------------------------------------------------------------
  // QG Message Processing
  // ---------------------------------------------------------------------------
  private static boolean isQgBundle(Bundle extras) {
    // Fails when the message is missing, is not valid JSON, or its "source" is not "QG" in any
    // letter case; optString gives "" for a missing source.
    if (!extras.containsKey("message")) {
      MinevelLogger.d("Message processing halted: " +
                     "No field with key `message` in extras");
      return false;
    }
    String jsonStr = extras.getString("message");
    try {
      JSONObject jsonObj = new JSONObject(jsonStr);
      if (!jsonObj.optString("source").equalsIgnoreCase("QG")) {
        MinevelLogger.d("Message processing halted: " +
                       "expected key `source` is missing");
        return false;
      }
    } catch (JSONException e) {
      MinevelLogger.d(e, "Exception");
      return false;
    }
    return true;
  }

  private static boolean isKnownAction(String action) {
    return BundleUtil.isOneOf(
        action, "get_user_details", "displayCorrespondingFrame",
        "actionClicked", "notification_browsed", "notification_clicked",
        "notification_deleted", "QG");
  }

  @TargetApi(15)
  private void handleDeepLink(Context context, Intent intent) {
    // onHandleWork routes here only after parsing this extra as a "notify" link, so it is present.
    Uri deepLink = Uri.parse(intent.getStringExtra("deepLink"));
    String host = deepLink.getHost();
    JSONObject data = new JSONObject();
    try {
      long notificationId = intent.getLongExtra("notificationId", 0);
      data.put("notificationId", notificationId);
      MinevelLogger.d("deepLink: %s", deepLink);
      if ("click".equals(host)) {
        BundleUtil.saveLastClickTime(context, notificationId);
        // actionId starts as the frame pos, but head=true replaces it with 100. Links built by
        // buildCarouselJson always carry head=true, so their clicks report 100.
        boolean head = deepLink.getBooleanQueryParameter("head", false);
        String posStr = deepLink.getQueryParameter("pos");
        int pos = Integer.parseInt(posStr != null ? posStr : "0");
        data.put("actionId", pos);
        if (head) {
          data.put("actionId", 100);
        }
        data.put("qgTag", deepLink.getQueryParameter("qgTag"));
        String link = deepLink.getQueryParameter("deepLink");
        // "home" stands for no link, so displayDeepLink opens the app's launch intent instead.
        link = "home".equals(link) ? null : link;
        EventTracker.getInstance(context).trackEventWithParams("notification_clicked", data);
        Bundle qgPayload =
            intent.hasExtra("qgPayload") ? intent.getBundleExtra("qgPayload") : null;
        String type = deepLink.getQueryParameter("type");
        if ("carousel".equals(type)) {
          String clickedImage = deepLink.getQueryParameter("image");
          String title = deepLink.getQueryParameter("title");
          String message = deepLink.getQueryParameter("message");
          logCarouselClicked(context, notificationId,
              clickedImage, link, title, message, qgPayload);
        }
        displayDeepLink(context, link, qgPayload);
        MinevelLogger.d("%s - %s", "deepLink", link);
        String shouldCloseNotificationOnItemClick =
            deepLink.getQueryParameter("closeNotificationOnItemClick");
        // The notification closes only when the parameter is exactly "true".
        if ("true".equals(shouldCloseNotificationOnItemClick)) {
          cancelNotification(context, intent.getIntExtra("androidNotificationId", NotificationBuilder.ANDROID_NOTIFICATION_ID));
        }
      } else if ("next".equals(host) || "prev".equals(host)) {
        // Browsing only logs and queues a frame switch; it neither opens a link nor cancels the
        // notification.
        EventTracker.getInstance(context).trackEventWithParams("notification_browsed", data);
        handleCarouselNavigation(deepLink);
        MinevelLogger.d("%s - %s", "deepLink", deepLink);
      } else if ("change".equalsIgnoreCase(host)) {
        MinevelLogger.e("Landing option \"change\" is not supported");
      } else if ("dismiss".equalsIgnoreCase(host)) {
          // actionId defaults to 100, and the fixed ANDROID_NOTIFICATION_ID is cancelled whatever
          // androidNotificationId the intent carries.
          data.put("actionId", intent.getIntExtra("actionId", 100));
          EventTracker.getInstance(context).trackEventWithParams("qg_notification_dismissed", data);
          cancelNotification(context, NotificationBuilder.ANDROID_NOTIFICATION_ID);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String androidNotificationChannelId =
                intent.getStringExtra("androidNotificationChannelId");
            NotificationManagerHelper.getInstance(context).deleteChannel(androidNotificationChannelId);
          }
          MinevelLogger.d("Dismiss button pressed - Notification has been cleared");
      }
    } catch (JSONException e) {
      MinevelLogger.d(e, "JSONException");
    }
  }

  // check the existence of a drip push, and enqueue it for display
  private boolean displayDripPush() {
    boolean dripPushShown = false;
    MinevelLogger.d("inside displayDripPushIfAny");
    String dripMessage = BundleUtil.getStringPreference(context, "dpm", "");
    BundleUtil.setStringPreference("dpm", "", context);
    // An empty string, the default when none is stored, means no drip is scheduled.
    if (!dripMessage.isEmpty() && EventTracker.clickPending) {
      Bundle bundle = new Bundle();
      try {
        JSONObject push = new JSONObject(dripMessage);
        push.put("sendReceipt", false);
        // The drip's notificationId is saved under "dp" so it can be found after the drip arrives
        // again as a new "QG" work item.
        BundleUtil.setLongPreference("dp", push.getLong("notificationId"), context);
        dripMessage =  push.toString();
      } catch(JSONException exception) {
        MinevelLogger.d(exception, "Display drip push exception");
      }
      bundle.putString("message", dripMessage);

      Intent intent = new Intent(context, NotificationJobIntentService.class);
      intent.setAction("QG");
      intent.putExtras(bundle);
      enqueueWork(context, intent);
      EventTracker.getInstance(context).trackSimpleEvent("drip_notification_shown");
      dripPushShown = true;
    }
    return dripPushShown;
  }

  // ---------------------------------------------------------------------------
  // Static Helpers
  // ---------------------------------------------------------------------------
  private static boolean isCarouselComplete(JSONObject jsonObj) throws JSONException {
    if (!jsonObj.optString("type").equalsIgnoreCase("carousel")) return false;
    // By the time buildCarouselJson calls this, it has already read the same array, so the array
    // is non-null.
    JSONArray carousel = jsonObj.optJSONArray("carousel");
    // status is incomplete if any frame has neither title nor message
    for (int i = 0; i < carousel.length(); ++i) {
      JSONObject frame = carousel.getJSONObject(i);
      if(!frame.has("title") && !frame.has("message")) {
        return false;
      }
    }
    return true;
  }

  // ---------------------------------------------------------------------------
  // Helpers
  // ---------------------------------------------------------------------------
  private JSONArray getNotificationList() throws JSONException {
    // Loaded once per process until cleared; later calls return the same array without reading
    // preferences again.
    if (notificationList == null) {
      SharedPreferences preferences = BundleUtil.getPreferences(context);
      String notificationListStr = preferences.getString("notificationList", null);
      if (notificationListStr != null) {
        notificationList = new JSONArray(notificationListStr);
      }
    }
    return notificationList;
  }

  private void logNotificationBlocked(JSONObject jsonObj) throws JSONException {
    long notificationId = jsonObj.getLong("notificationId");
    JSONObject data = new JSONObject();
    data.put("notificationId", notificationId);
    EventTracker.getInstance(context).trackEventWithParams("aiq_notification_blocked", data);
  }

  private void sendUserDetails() {
    JSONObject userDetails = BundleUtil.buildUserDetails(context);
    EventTracker.getInstance(context).updateCollectedData(userDetails);
  }

  /**
   * The last notification time is saved on every display, reruns included; the
   * "notification_displayed" event goes out only on a first run.
   */
  private void logNotificationDisplayed(JSONObject jsonObj) throws JSONException {
    boolean firstRun = jsonObj.optBoolean("firstRun", true);
    long notificationId = jsonObj.getLong("notificationId");
    BundleUtil.saveLastNotificationTime(context, notificationId);
    if (firstRun) {
      JSONObject data = new JSONObject();
      data.put("notificationId", notificationId);
      EventTracker.getInstance(context).trackEventWithParams("notification_displayed", data);
    }
  }

  private void initContext() {
    // Falls back to the base context when the application context is null.
    context = getApplicationContext() == null
        ? getBaseContext() : getApplicationContext();
  }

  /**
   * Location is looked up only when the push asks for it and the tracking config allows it, both
   * as one flag. A non-null result is added under "locn", and a JSON failure still sends the
   * details without it.
   */
  private void sendUserDetailsWithLocation(JSONObject qgMessage) {
    JSONObject userDetails = BundleUtil.buildUserDetails(context);
    boolean requestLocation = qgMessage.optBoolean("location", false);
    boolean collectLocation =
        EventTracker.getInstance(context).getDataTrackingConfig()
            .getCollectLocation();
    try {
      JSONObject location =
          DeviceUtils.getLocation(
              new LocationProvider(context),
              requestLocation && collectLocation);
      if (location != null) {
        userDetails.put("locn", location);
      }
    } catch (JSONException exception) {
      MinevelLogger.d(exception, "exception in fetching location details");
    }
    EventTracker.getInstance(context).updateCollectedData(userDetails);
  }

  private static void resetRunningFlag() {
    running = false;
  }

  private void startAnimation(JSONObject jsonObj) {
    String type = jsonObj.optString("type");
    // Only one animation at a time: running is set on this thread before execute, so a second call
    // made before the task starts is refused. currentAnimation is set first, so the previous task
    // stops at its next check.
    if (!running) {
      AnimationTask asyncTask = new AnimationTask(context, type);
      currentAnimation = asyncTask;
      running = true;
      asyncTask.execute(jsonObj);
    } else {
      MinevelLogger.d("thread is already running");
    }
  }

  private void processDripPush(JSONObject jsonObj) throws IOException {
    // Only "basic" drip pushes are prefetched and scheduled; others are ignored. A new drip
    // replaces any message already stored under "dpm".
    if (jsonObj.optJSONObject("qgDripPush") != null) {
      JSONObject dripPush =
          jsonObj.optJSONObject("qgDripPush");
      // Asset prefetch
      if ("basic".equalsIgnoreCase(dripPush.optString("type", ""))) {
        String image =
            dripPush.optString("imageUrl", "");
        if (!image.isEmpty()){
          MediaCache.loadImage(context, image);
        }

        String imageUrl =
            dripPush.optString("bigImageUrl", "");
        // resize_image defaults to true, and the image is then cached fitted to the screen's
        // aspect ratio.
        if (!imageUrl.isEmpty()){
          // cache the resized image
          boolean resize = dripPush.optBoolean("resize_image", true);
          // Resizing is on by default. The image is fitted to the screen's aspect ratio.
          if (resize) {
            MediaCache.loadImageWithAspect(context,
                                 imageUrl,
                                 BundleUtil.getScreenAspectRatio(context));
          } else {
            MediaCache.loadImage(context, imageUrl);
          }
        }
        // schedule the drip push
        BundleUtil.setStringPreference("dpm", dripPush.toString(), context);
        // clickPending lets handleDeleteIntent's displayDripPush send the drip when the
        // notification is removed.
        EventTracker.clickPending = true;
      }
    }
  }

  private void displayCarousel(JSONObject jsonObj) throws Exception {
    // Frames are saved before anything is drawn, so later frame switches find them. The first
    // frame shown is index 0, with the unmodified message passed through setOriginal.
    JSONArray array = buildCarouselJson(jsonObj);
    saveNotificationList(array);
    MinevelLogger.d(notificationList.toString());

    NotificationBuilder builder =
        new NotificationBuilder(context, jsonObj.optString("type"));
    builder.setOriginal(jsonObj);
    builder.setContent(getNotificationList().getJSONObject(0));
    builder.show();
  }

  @Override
  protected void onHandleWork(Intent intent) {
    MinevelLogger.d("Inside onHandleWork");
    initContext();
    if (!isValidIntent(intent)) {
      return;
    }
    String action = intent.getAction();
    Bundle extras = intent.getExtras();
    try {
      if ("notification_deleted".equals(action)) {
        handleDeleteIntent(context, extras);
        return;
      } else if (BundleUtil.isOneOf(
          action, "actionClicked",
          "notification_clicked", "notification_browsed")) {
        // Links with the "notify" scheme, such as those made by buildCarouselJson, go to
        // handleDeepLink; all other clicks go to handleNotificationIntent.
        if (intent.hasExtra("deepLink")
            && "notify"
               .equals(Uri.parse(intent.getStringExtra("deepLink")).getScheme())) {
          handleDeepLink(context, intent);
          return;
        }
        handleNotificationIntent(context, intent);
        return;
      } else if ("get_user_details".equalsIgnoreCase(action)) {
        sendUserDetails();
      } else if ("displayCorrespondingFrame".equalsIgnoreCase(action)) {
        resetRunningFlag();
        // Missing extras or a missing "pos" give 0, the first frame.
        int pos = extras != null ? extras.getInt("pos") : 0;
        displayNotificationAt(pos);
      } else if ("QG".equalsIgnoreCase(action)) {
        processQgMessage(extras);
      }
    } catch (Throwable tr) {
      MinevelLogger.d(tr, "Exception");
      EventTracker.getInstance(context).trackException(
          BundleUtil.buildErrorJson(context, tr));
    }
  }

  /**
   * Cycles one notification through its images in the background. It holds the context weakly and
   * does nothing if the context has been collected.
   */
  private static class AnimationTask extends AsyncTask<JSONObject, Void, Void> {

    final WeakReference<Context> contextRef;
    final String type;

    AnimationTask(Context context, String type) {
      contextRef = new WeakReference<Context>(context);
      this.type = type;
    }

    @Override
    protected Void doInBackground(JSONObject... params) {
      try {
        JSONObject jsonObj = params[0];
        JSONObject animationObj = jsonObj.optJSONObject(type);
        // Defaults are 15 seconds of running and a refresh every 200 ms.
        int duration = animationObj.optInt("secondsToRun", 15);
        int refreshMills = animationObj.optInt("millisecondsToRefresh", 200);

        Context context = contextRef.get();
        if (context == null) {
          return null;
        }
        // build one notification per image
        List<NotificationBuilder> builders =
            buildCarouselItems(context, jsonObj);
        // For the animation type, a basic notification built from the whole message is shown
        // first, as long as the task is still allowed to run.
        if (NotificationJobIntentService.running
            && type.equalsIgnoreCase("animation")) {
          NotificationBuilder builder = new NotificationBuilder(context, "basic");
          builder.setContent(jsonObj);
          builder.show();
        }
        MinevelLogger.d("running %s", type);
        // Example: 15 s, 200 ms and 5 images give 15000 / (5 × 200) = 15 rounds of 5 frames. No
        // images, or a refresh of 0, divides by zero; the catch below logs that.
        int numberOfIterations =
            (duration * 1000) / (builders.size() * refreshMills);
        // Both loops stop as soon as running is cleared by a cancel, a delete or a new push, or a
        // newer animation has started.
        for (int i = 0; i < numberOfIterations && NotificationJobIntentService.running && currentAnimation == this; i++) {
          for (int j = 0; j < builders.size() && NotificationJobIntentService.running && currentAnimation == this; j++) {
            NotificationBuilder builder = builders.get(j);
            builder.show();
            try {
              // An interrupt is logged and the loop goes on with the next frame.
              Thread.sleep(refreshMills);
            } catch (InterruptedException e) {
              MinevelLogger.d(e, "Thread interrupted");
            }
          }
        }
        // After a full run, the newest task clears the flag so a later animation push can start.
        if (currentAnimation == this) {
          NotificationJobIntentService.running = false;
        }
      } catch (Exception e) {
        MinevelLogger.d(e, "exception");
      }
      return null;
    }
  }
}
