package com.minevel.aiqua.sdk.push

import android.content.Context
import com.minevel.aiqua.api.push.PushServiceParams
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.push.PushHandler

/**
 * Holds the push settings, collects the device token of each enabled push service as "gcmId", and
 * turns a push service's own message object into its data map.
 */
object PushServiceManager {
    /**
     * Volatile so that settings given on one thread are seen by initialize on a background thread.
     */
    @Volatile
    private var params: PushServiceParams? = null

    @JvmStatic
    fun configure(params: PushServiceParams) {
        this.params = params
    }

    /**
     * Asks FCM for the token (a blocking call, so it runs off the main thread, as initPushAsync
     * does) and collects it.
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Before configure, nothing is fetched.
        val params = params ?: return
        if (!params.enableFcm) {
            return
        }
        val handler = PushHandler.pushHandlers[PushHandler.PushService.Firebase]
        if (handler == null) {
            Loggers.d("no FCM push handler registered")
            return
        }
        // A null token collects nothing.
        val token = handler.getToken(mapOf("senderId" to params.fcmSenderId)) ?: return
        EventTracker.getInstance(context).collectData("gcmId", token)
    }

    /** The data map of the first registered handler that understands the payload, or null. */
    @JvmStatic
    fun toDataMap(payload: Any?): Map<String, String>? {
        // The handlers are copied under the map's lock and translated outside it, so a slow
        // handler never holds the lock.
        val handlers = synchronized(PushHandler.pushHandlers) { PushHandler.pushHandlers.values.toList() }
        for (handler in handlers) {
            handler.translateMessage(payload)?.let { return it }
        }
        return null
    }
}
