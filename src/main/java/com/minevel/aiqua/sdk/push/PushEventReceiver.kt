package com.minevel.aiqua.sdk.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.PushMessageRouter
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.push.PushHandler

/**
 * Receives the broadcasts of the push handlers (declared in the manifest, so a process that FCM
 * starts cold gets them too): a received message goes to the router, a new token is collected.
 */
class PushEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            PushHandler.ACTION_RECEIVE_MESSAGE -> {
                // The cast checks only that the extra is a Map; a missing or non-map extra ends
                // handling without a log.
                @Suppress("UNCHECKED_CAST", "DEPRECATION")
                val data = intent.getSerializableExtra(PushHandler.EXTRA_MESSAGE_DATA) as? Map<String, String> ?: return
                // A new router for each message, bound to this receiver's context.
                if (!PushMessageRouter(context).handleNativeMessage(data)) {
                    Loggers.d("push message not handled: %s", data)
                }
            }
            PushHandler.ACTION_DEVICE_TOKEN_UPDATED -> {
                val token = intent.getStringExtra(PushHandler.EXTRA_TOKEN) ?: return
                // This is the same "gcmId" key that PushServiceManager.initialize collects under.
                EventTracker.getInstance(context).collectData("gcmId", token)
            }
        }
    }
}
