/*
 * Turns a push payload into one posted system notification. setContent must come before show,
 * which reads the frame from content; setOriginal optionally adds the full carousel or slider
 * payload, kept as original. show resolves the channel first, then builds one extras bundle, and
 * copies it into every tap, delete and button intent so their own keys stay apart. It adds the
 * images, paging or special buttons and the payload's buttons, then posts under the fixed id. The
 * static request counter is shared by all builders, so every PendingIntent gets its own request
 * code.
 */
package com.minevel.aiqua.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.minevel.aiqua.sdk.notification.NotificationManagerHelper;
import com.minevel.common.MinevelLogger;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws one push as a system notification. Every type is posted under the one android id 281739,
 * so frames, pages and a new push replace what is shown. Taps go out as PendingIntents: the ones
 * that NotificationInterceptionActivity.shouldIntercept accepts open that activity, the rest go to
 * NotificationInterceptionProcessor; both hand them on to NotificationJobIntentService.
 */
class NotificationBuilder {
  static final int ANDROID_NOTIFICATION_ID = 281739;
  /**
   * Each PendingIntent takes a fresh code from this counter, so intents with the same action and
   * target stay distinct instead of FLAG_UPDATE_CURRENT overwriting one's extras with another's.
   * The seed is the clock cut to an int.
   */
  private static final AtomicInteger requestCode = new AtomicInteger((int) System.currentTimeMillis());

  private final Context context;
  private final String type;
  private JSONObject content;
  private JSONObject original;

  NotificationBuilder(Context context, String type) {
    this.context = context;
    this.type = type;
  }

  /** Copies the payload now: callers go on changing the object they pass. */
  void setContent(JSONObject content) throws Exception {
    this.content = new JSONObject(content.toString());
  }

  /** The whole carousel or slider payload, of which the content is one frame. */
  void setOriginal(JSONObject original) throws Exception {
    this.original = new JSONObject(original.toString());
  }

  void show() throws Exception {
    // Channel, qgPayload and buttons come from base, the whole payload when setOriginal was
    // called. Title, message, images and items come from the frame.
    JSONObject base = original != null ? original : content;
    long notificationId = content.getLong("notificationId");
    // Both conditions are needed: with isCompatibleNetworkType false and showTextOnly true no
    // image is loaded, but either alone keeps images.
    boolean textOnly = !content.optBoolean("isCompatibleNetworkType", true)
        && content.optBoolean("showTextOnly", false);
    // Resolved before the builder because from Android O the builder needs the channel id.
    String channelId = resolveChannel(notificationId, base);

    Bundle extras = new Bundle();
    extras.putInt("androidNotificationId", ANDROID_NOTIFICATION_ID);
    extras.putString("androidNotificationChannelId", channelId);
    extras.putLong("notificationId", notificationId);
    JSONObject qgPayload = base.optJSONObject("qgPayload");
    if (qgPayload != null) {
      extras.putBundle("qgPayload", BundleUtil.jsonToBundle(qgPayload));
    }

    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
    builder.setSmallIcon(getSmallIcon())
        .setContentTitle(content.optString("title"))
        .setContentText(content.optString("message"))
        .setAutoCancel(true)
        .setOnlyAlertOnce("animation".equalsIgnoreCase(type))
        .setDeleteIntent(pendingIntent("notification_deleted", extras));

    // The items are read under the key spelled exactly as type. A missing or empty array leaves a
    // carousel or slider drawn as a plain push.
    JSONArray items = content.optJSONArray(type);
    boolean paged = ("carousel".equalsIgnoreCase(type) || "slider".equalsIgnoreCase(type))
        && items != null && items.length() > 0;
    String deepLink = content.optString("deepLink", "");
    if (paged) {
      deepLink = itemLink(items.getJSONObject(0), deepLink);
    }
    Bundle clickExtras = new Bundle(extras);
    if (!deepLink.isEmpty()) {
      clickExtras.putString("deepLink", deepLink);
    }
    builder.setContentIntent(pendingIntent("notification_clicked", clickExtras));

    // iconImage wins over imageUrl; with neither there is no large icon.
    String iconUrl = content.optString("iconImage", content.optString("imageUrl", ""));
    // A paged push shows its first item's image. Otherwise contentImageUrl is used, then
    // bigImageUrl.
    String pictureUrl = paged ? items.getJSONObject(0).optString("image", "")
        : content.optString("contentImageUrl", content.optString("bigImageUrl", ""));
    if (!textOnly) {
      Bitmap icon = load(iconUrl, false);
      if (icon != null) {
        builder.setLargeIcon(icon);
      }
      Bitmap picture = load(pictureUrl, content.optBoolean("resize_image", true));
      if (picture != null) {
        builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
      } else {
        // Without a picture the message goes into BigTextStyle, so a long text expands instead of
        // being cut.
        builder.setStyle(new Notification.BigTextStyle().bigText(content.optString("message")));
      }
    }

    if (paged) {
      int pos = content.optInt("pos", 0);
      addAction(builder, extras, "‹", "notify://prev?pos=" + (pos - 1), null);
      addAction(builder, extras, "›", "notify://next?pos=" + (pos + 1), null);
      addAction(builder, extras, "✕", "notify://dismiss", null);
    } else if ("copyText".equalsIgnoreCase(type)) {
      addAction(builder, extras, "Copy", null, "copyCode");
    } else if ("fetchEmail".equalsIgnoreCase(type)) {
      addAction(builder, extras, "Share e-mail", null, "shareEmail");
    } else if ("fetchPhone".equalsIgnoreCase(type)) {
      addAction(builder, extras, "Share phone number", null, "sharePhoneNumber");
    }
    // Buttons: [{"id", "text", "deepLink", "poll"}], at most three are shown.
    JSONArray actions = base.optJSONArray("actions");
    for (int i = 0; actions != null && i < actions.length(); i++) {
      JSONObject action = actions.getJSONObject(i);
      Bundle actionExtras = new Bundle(extras);
      // A button without an id gets its index, e.g. "1" for the second.
      actionExtras.putString("actionId", action.optString("id", String.valueOf(i)));
      actionExtras.putBoolean("poll", action.optBoolean("poll", false));
      String link = action.optString("deepLink", "");
      if (!link.isEmpty()) {
        actionExtras.putString("deepLink", link);
      }
      builder.addAction(new Notification.Action.Builder(
          0, action.optString("text"), pendingIntent("actionClicked", actionExtras)).build());
    }

    // The fixed id makes this post replace whatever push or frame is shown.
    NotificationManagerHelper.getInstance(context).notify(ANDROID_NOTIFICATION_ID, builder.build());
    MinevelLogger.d("notification shown: %d, %s", notificationId, type);
  }

  /** The item tap of a carousel or slider frame, in the form handleDeepLink reads. */
  private String itemLink(JSONObject item, String headLink) {
    Uri head = Uri.parse(headLink);
    String link = item.optString("deepLink", "");
    // The link falls back in three steps. The item's own deepLink wins; if it has none, the
    // deepLink query parameter of the head link is used; with neither, the link becomes "home".
    if (link.isEmpty() && head.getQueryParameter("deepLink") != null) {
      link = head.getQueryParameter("deepLink");
    }
    // Item title and message fall back to the frame's, so an item without text still shows the
    // push's text.
    Uri.Builder uri = new Uri.Builder().scheme("notify").authority("click")
        .appendQueryParameter("deepLink", link.isEmpty() ? "home" : link)
        .appendQueryParameter("pos", String.valueOf(item.optInt("pos", 0)))
        .appendQueryParameter("type", type.toLowerCase())
        .appendQueryParameter("image", item.optString("image"))
        .appendQueryParameter("title", item.optString("title", content.optString("title")))
        .appendQueryParameter("message", item.optString("message", content.optString("message")))
        .appendQueryParameter("qgTag", item.optString("qgTag", ""))
        .appendQueryParameter("closeNotificationOnItemClick",
            String.valueOf(content.optBoolean("closeNotificationOnItemClick")));
    return uri.build().toString();
  }

  private void addAction(Notification.Builder builder, Bundle extras, String title,
                         String deepLink, String flag) {
    // The extras are copied so a button's keys don't reach the shared bundle. A flag sets a
    // boolean under its own name and serves as the actionId too.
    Bundle actionExtras = new Bundle(extras);
    if (deepLink != null) {
      actionExtras.putString("deepLink", deepLink);
    }
    if (flag != null) {
      actionExtras.putBoolean(flag, true);
      actionExtras.putString("actionId", flag);
    }
    builder.addAction(new Notification.Action.Builder(
        0, title, pendingIntent("actionClicked", actionExtras)).build());
  }

  private PendingIntent pendingIntent(String action, Bundle extras) {
    // Android 12 requires a PendingIntent to state whether it is mutable.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    if (NotificationInterceptionActivity.shouldIntercept(action, extras)) {
      // NEW_TASK is needed to start an activity from outside one. NO_HISTORY keeps this activity
      // off the back stack.
      Intent intent = new Intent(context, NotificationInterceptionActivity.class)
          .setAction(action).putExtras(extras)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
      return PendingIntent.getActivity(context, requestCode.incrementAndGet(), intent, flags);
    }
    Intent intent = new Intent(context, NotificationInterceptionProcessor.class)
        .setAction(action).putExtras(extras);
    return PendingIntent.getBroadcast(context, requestCode.incrementAndGet(), intent, flags);
  }

  /**
   * The channel the payload names ("po" when none); a push with a "sound" URL gets its own
   * "AIQUA_<notificationId>" channel, as channels fix their sound when created.
   */
  private String resolveChannel(long notificationId, JSONObject base) {
    String channelId = BundleUtil.resolveChannelId(base);
    if (channelId == null) {
      channelId = "po";
    }
    String sound = base.optString("sound", "");
    // Below Android O there are no channels, so a custom sound is skipped.
    if (sound.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return channelId;
    }
    try {
      if (!MediaCache.downloadSound(context, sound)) {
        return channelId;
      }
      NotificationManagerHelper helper = NotificationManagerHelper.getInstance(context);
      NotificationChannel parent = helper.getChannel(channelId);
      // The new channel copies the parent's name and importance, or uses the id and default
      // importance when the parent doesn't exist.
      NotificationChannel channel = new NotificationChannel("AIQUA_" + notificationId,
          parent != null ? parent.getName() : channelId,
          parent != null ? parent.getImportance() : android.app.NotificationManager.IMPORTANCE_DEFAULT);
      Uri soundUri = MediaCache.getFileUri(context, MediaCache.getSoundPath(context, sound));
      // System UI plays channel sounds, so it is granted read access to the file's uri.
      context.grantUriPermission("com.android.systemui", soundUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      channel.setSound(soundUri, new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      helper.createChannel(channel);
      return channel.getId();
    } catch (Exception e) {
      MinevelLogger.d(e, "custom sound failed: %s", sound);
      return channelId;
    }
  }

  private Bitmap load(String url, boolean resize) {
    if (url == null || url.isEmpty()) {
      return null;
    }
    try {
      // bigImageUrl is padded to the screen's shape, the form a drip push prefetches.
      if (resize && url.equals(content.optString("bigImageUrl"))) {
        // Only bigImageUrl is reshaped, and only when resize is true; every other url loads as is.
        return MediaCache.loadImageWithAspect(context, url, BundleUtil.getScreenAspectRatio(context));
      }
      return MediaCache.loadImage(context, url);
    } catch (Exception e) {
      MinevelLogger.d(e, "image failed: %s", url);
      return null;
    }
  }

  /** The app may set its own "aiqua_notification_icon" drawable; else the SDK's, else the app icon. */
  private int getSmallIcon() {
    int icon = context.getResources().getIdentifier(
        "aiqua_notification_icon", "drawable", context.getPackageName());
    // getIdentifier returns 0 when the app has no such drawable, and then the app's own icon is
    // used.
    return icon != 0 ? icon : context.getApplicationInfo().icon;
  }
}
