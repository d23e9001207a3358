package com.minevel.aiqua.sdk.push.fcm

import com.minevel.common.MinevelLogger.Loggers
import com.google.firebase.messaging.RemoteMessage

class FcmMessageTranslator {
    /**
     * Extracts the message data from a received FCM payload
     *
     * @param payload the payload to be parsed
     * @return A map of the extracted message data, or null if the payload is invalid
     */
    fun extractMessageData(payload: Any?): Map<String, String>? {
        // Anything that is not a RemoteMessage, including null, yields null without logging.
        if (payload is RemoteMessage) {
            // The message is accepted only when both accessors are non-null, and the map from getData()
            // is returned as the message data.
            if (payload.from != null && payload.data != null) {
                return payload.data
            }
            Loggers.d("invalid remote message: $payload")
        }
        return null
    }
}
