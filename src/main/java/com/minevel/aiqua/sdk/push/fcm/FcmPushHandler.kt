package com.minevel.aiqua.sdk.push.fcm

import android.content.Context
import android.content.Intent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.push.PushHandler
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.HashMap

class FcmPushHandler : PushHandler {
    companion object {
        /**
         * This holds whichever handler last called initialize, so a later instance replaces an
         * earlier one.
         */
        private var instance: FcmPushHandler? = null
        fun getInstance() = instance
    }

    /**
     * A weak reference keeps this handler from holding the context alive; once the context is
     * collected, both broadcasts return false.
     */
    private var contextRef: WeakReference<Context>? = null
    private var messageTranslator: FcmMessageTranslator? = null

    /**
     * Broadcasts the updated FCM token within the app package
     *
     * @param token the updated FCM token
     * @return true if the broadcast was sent; false if the context is no longer available
     */
    fun sendTokenBroadcast(token: String): Boolean {
        val context = contextRef?.get() ?: return false
        Loggers.d("onNewToken: %s", token)
        // Setting the package limits delivery to receivers inside this app.
        Intent("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED").also {
            it.`package` = context.packageName
            it.putExtra("push_service", PushHandler.PushService.Firebase.name)
            it.putExtra("token", token)
        }.also(context::sendBroadcast)
        return true
    }


    /**
     * Retrieves the FCM registration token
     *
     * @param params the FCM configurations required for the token generation
     * @return the FCM token if success; null otherwise
     */
    override fun getToken(params: Map<String, String>?): String? {
        // A missing params map and a missing "senderId" key both end in null without any call to
        // Firebase.
        val senderId = params?.get("senderId")
        if (senderId != null) {
            try {
                // This call blocks on network I/O, so it must not run on the main thread.
                return FirebaseInstanceId.getInstance().getToken(senderId, "FCM")
            } catch (e: IOException) {
                Loggers.d(e, "failed to get fcmId")
            }
        } else {
            Loggers.d("invalid senderId")
        }
        return null
    }


    /**
     * Sends a broadcast with the data of the received message
     *
     * @param message the raw message received from FCM
     * @return true if the payload translation and broadcast process are successful; false otherwise
     */
    override fun handleRemoteMessage(message: Any?): Boolean {
        val context = contextRef?.get()
        // Both the context and the translator are set only by initialize, so either being null
        // means the handler is not ready.
        if (context == null || messageTranslator == null) {
            Loggers.d("handle remote message but not ready: %s, %s", context, messageTranslator)
            return false
        }
        val messageData = translateMessage(message)
        if (messageData != null) {
            val intent = Intent("com.minevel.common.push.PushHandler_RECEIVE_MESSAGE").apply {
                `package` = context.packageName
                putExtra("push_service", PushHandler.PushService.Firebase.name)
                // The extra needs a Serializable value; a HashMap is passed as is, and any other
                // Map is copied into one.
                putExtra("message_data", (messageData as? HashMap<*, *>) ?: HashMap(messageData))
            }
            context.sendBroadcast(intent)
            return true
        }
        return false
    }

    override fun initialize(context: Context) {
        Loggers.d("initialize")
        // Setting instance here makes this object the target of the static lookups in
        // FcmPushReceiver.
        instance = this
        contextRef = WeakReference(context)
        messageTranslator = FcmMessageTranslator()
    }

    override fun translateMessage(message: Any?): Map<String, String>? {
        return messageTranslator?.extractMessageData(message)
    }

}
