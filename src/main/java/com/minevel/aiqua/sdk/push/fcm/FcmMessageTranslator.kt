package com.minevel.aiqua.sdk.push.fcm

import com.minevel.common.MinevelLogger.Loggers
import com.google.firebase.messaging.RemoteMessage

class FcmMessageTranslator {
    /**
     * Extracts the message data from a received FCM payload
     *
     * @param obj the payload to be parsed
     * @return A map of the extracted message data, or null if the payload is invalid
     */
    fun extractMessageData(obj: Any?): Map<String, String>? {
        // Anything that is not a RemoteMessage, including null, yields null without logging.
        if (obj is RemoteMessage) {
            // The message is accepted only when both accessors are non-null, and the map from getData()
            // is returned as the message data.
            if (obj.from != null && obj.data != null) {
                return obj.data
            }
            Loggers.d("invalid remote message: $obj")
        }
        return null
    }
}
