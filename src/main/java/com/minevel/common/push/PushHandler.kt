/*
 * Contract for a push service integration: set it up with a Context, obtain a device token, and
 * handle an incoming message or translate it into string pairs. The companion supplies action and
 * extra key strings and a registry of handlers keyed by PushService.
 */
package com.minevel.common.push

import android.content.Context
import java.util.Collections

/**
 * General interface for push handler.
 */
interface PushHandler {
    enum class PushService {
        Firebase
    }

    companion object {
        const val ACTION_DEVICE_TOKEN_UPDATED = "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED"
        const val ACTION_RECEIVE_MESSAGE = "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE"

        const val EXTRA_TOKEN = "token"
        const val EXTRA_PUSH_SERVICE = "push_service"
        const val EXTRA_MESSAGE_DATA = "message_data"

        /**
         * synchronizedMap guards single calls, but iterating over it still needs a lock on the
         * map; linkedMapOf keeps registration order.
         */
        val pushHandlers: MutableMap<PushService, PushHandler> = Collections.synchronizedMap(linkedMapOf())
    }

    fun initialize(context: Context)

    fun getToken(params: Map<String, String>?): String?

    fun handleRemoteMessage(message: Any?): Boolean

    fun translateMessage(message: Any?): Map<String, String>?
}
