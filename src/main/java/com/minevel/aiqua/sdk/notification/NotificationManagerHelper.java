package com.minevel.aiqua.sdk.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's access to the system NotificationManager and its notification channels: "po"
 * (promotions), "pho" (promotions shown heads-up), "tm" (transactional) and "oau" (account
 * updates), plus one "AIQUA_<notificationId>" channel for each notification that brings its own
 * sound.
 */
public class NotificationManagerHelper {
  private final NotificationManager notificationManager;

  private NotificationManagerHelper(Context context) {
    notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** A light wrapper, made per call, so it never outlives the context's NotificationManager. */
  public static NotificationManagerHelper getInstance(Context context) {
    return new NotificationManagerHelper(context);
  }

  public void cancel(int androidNotificationId) {
    notificationManager.cancel(androidNotificationId);
  }

  /**
   * Only the lint check for the notification permission is silenced; from Android 13 the app must
   * hold that permission for the notification to be posted.
   */
  @SuppressLint("MissingPermission")
  public void notify(int androidNotificationId, Notification notification) {
    notificationManager.notify(androidNotificationId, notification);
  }

  /** Creates the four SDK channels; existing ones keep the user's settings. */
  public void initChannels() {
    // Channels exist only from API 26, so on older versions there is nothing to create and the
    // channel classes are missing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    // "pho" differs from "po" only in importance, and HIGH is what lets its pushes show heads-up.
    // An importance set here does not change a channel already created on a device.
    createChannel("po", "Promotions", NotificationManager.IMPORTANCE_DEFAULT);
    createChannel("pho", "Promotions (heads-up)", NotificationManager.IMPORTANCE_HIGH);
    createChannel("tm", "Transactions", NotificationManager.IMPORTANCE_DEFAULT);
    createChannel("oau", "Account updates", NotificationManager.IMPORTANCE_DEFAULT);
  }

  private void createChannel(String id, String name, int importance) {
    notificationManager.createNotificationChannel(new NotificationChannel(id, name, importance));
  }

  /**
   * Requires API 26 or later, as do getChannel and getAllChannels.
   */
  public void createChannel(NotificationChannel channel) {
    notificationManager.createNotificationChannel(channel);
  }

  /**
   * Null when no channel has this id.
   */
  public NotificationChannel getChannel(String id) {
    return notificationManager.getNotificationChannel(id);
  }

  /**
   * Only a notification's own "AIQUA_" channel is deleted; the shared channels stay, or later
   * pushes on them would be dropped.
   */
  public void deleteChannel(String channelId) {
    if (channelId != null && channelId.startsWith("AIQUA_")) {
      notificationManager.deleteNotificationChannel(channelId);
    }
  }

  /** Channels that can show something, by id; none while the app's notifications are off. */
  public Map<String, NotificationChannel> getEnabledChannels() {
    Map<String, NotificationChannel> enabled = new HashMap<>();
    // Channel importance does not show that the whole app is muted, so that is checked first.
    if (!areNotificationsEnabled()) {
      return enabled;
    }
    for (NotificationChannel channel : getAllChannels()) {
      // IMPORTANCE_NONE is a channel the user turned off.
      if (channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
        enabled.put(channel.getId(), channel);
      }
    }
    return enabled;
  }

  public List<NotificationChannel> getAllChannels() {
    return new ArrayList<>(notificationManager.getNotificationChannels());
  }

  public boolean areNotificationsEnabled() {
    return notificationManager.areNotificationsEnabled();
  }
}
