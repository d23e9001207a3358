/*
 * Broadcast receiver that forwards notification intents to NotificationJobIntentService, except
 * those NotificationInterceptionActivity.shouldIntercept accepts, which it drops. A
 * notification_deleted intent is forwarded with a rebuilt bundle; any other intent goes on with
 * its own action and extras, marked pn=true when it has a deepLink extra. Exceptions are logged
 * and swallowed.
 */
package com.minevel.aiqua.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.minevel.common.MinevelLogger.Loggers

internal class NotificationInterceptionProcessor : BroadcastReceiver() {

    private fun forwardToJobService(context: Context, action: String?, extras: Bundle?) {
        val intent = Intent(context, NotificationJobIntentService::class.java)
        action?.let {
            intent.action = it
        }

        extras?.let {
            intent.putExtras(it)
        }

        NotificationJobIntentService.enqueueWork(context, intent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Intents the activity would forward are skipped here, so the two paths do not both
            // enqueue the same intent.
            if (NotificationInterceptionActivity.shouldIntercept(intent.action, intent.extras)) {
                return
            }

            if ("notification_deleted" == intent.action) {
                // Only these three values are copied, so all other extras of the deleted
                // notification are dropped; absent ones become 281739L, 0 and a null channel id.
                val extras = Bundle()
                extras.putLong(
                    "notificationId",
                    intent.getLongExtra("notificationId", 281739L)
                )
                extras.putInt(
                    "androidNotificationId",
                    intent.getIntExtra(
                        "androidNotificationId",
                        0
                    )
                )
                extras.putString(
                    "androidNotificationChannelId",
                    intent.getStringExtra("androidNotificationChannelId")
                )
                forwardToJobService(context, "notification_deleted", extras)
                return
            }

            val deeplink = intent.getStringExtra("deepLink")
            Loggers.d("deepLink: %s", deeplink)
            if (intent.hasExtra("deepLink")) {
                val uri = Uri.parse(deeplink)
                Loggers.d("scheme: %s, %b", uri.scheme, "notify" == uri.scheme)
                intent.putExtra("pn", true)
            }

            // intent.extras is read after the putExtra above, so pn is included when a deepLink
            // was present.
            forwardToJobService(context, intent.action, intent.extras)
        } catch (e: Exception) {
            Loggers.d(e, "Exception")
        }
    }
}
