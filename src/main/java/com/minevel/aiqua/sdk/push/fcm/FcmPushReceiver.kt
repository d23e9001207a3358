package com.minevel.aiqua.sdk.push.fcm

import com.minevel.common.MinevelLogger.Loggers
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmPushReceiver : FirebaseMessagingService() {
    /**
     * Called when a push notification is received from FCM
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Loggers.d(
            "onMessageReceived: %s, %s, %s, %s",
            remoteMessage.messageId,
            remoteMessage.messageType,
            remoteMessage.from,
            remoteMessage.to
        )
        // If no handler has been initialized yet, the message is dropped silently.
        FcmPushHandler.getInstance()?.handleRemoteMessage(remoteMessage)
    }

    /**
     * Called when the FCM registration token is updated
     */
    override fun onNewToken(token: String) {
        Loggers.d("onNewToken: %s", token)
        // A token update that arrives before initialization is dropped, and nothing retries it.
        FcmPushHandler.getInstance()?.sendTokenBroadcast(token)
    }
}
