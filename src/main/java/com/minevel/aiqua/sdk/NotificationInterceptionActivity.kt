/*
 * Screenless trampoline for notification intents: onCreate asks shouldIntercept, marks an intent
 * that has a deepLink extra with pn=true, forwards its action and extras to
 * NotificationJobIntentService, and finishes whatever happens. shouldIntercept is shared with
 * NotificationInterceptionProcessor, which forwards exactly the intents it rejects.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.minevel.common.MinevelLogger.Loggers

internal class NotificationInterceptionActivity : Activity() {

    companion object {

        @JvmStatic
        fun shouldIntercept(action: String?, extras: Bundle?): Boolean {
            Loggers.d("Action: %s", action)
            when (action) {
                "actionClicked" -> {
                    if (extras?.getBoolean("sharePhoneNumber") == true) {
                        return true
                    }

                    if (extras?.getBoolean("shareEmail") == true) {
                        return true
                    }

                    val deepLink = extras?.getString("deepLink") ?: return false
                    val uri = Uri.parse(deepLink)
                    return uri.host != "next" && uri.host != "prev" && uri.host != "dismiss"
                }
                "notification_clicked" -> return true
                else -> return false
            }
        }
    }

    private fun forwardToJobService(action: String?, extras: Bundle?) {
        val intent = Intent(this, NotificationJobIntentService::class.java)
        action?.let {
            intent.action = it
        }

        extras?.let {
            intent.putExtras(it)
        }

        NotificationJobIntentService.enqueueWork(this, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            if (!shouldIntercept(intent.action, intent.extras)) {
                return
            }
            val deeplink = intent.getStringExtra("deepLink")
            Loggers.d("deepLink: %s", deeplink)
            if (intent.hasExtra("deepLink")) {
                val uri = Uri.parse(deeplink)
                Loggers.d("scheme: %s, %b", uri.scheme, "notify" == uri.scheme)
                // Put on the intent itself, so the intent.extras read when forwarding includes
                // pn=true.
                intent.putExtra("pn", true)
            }

            forwardToJobService(intent.action, intent.extras)
        } catch (e: Exception) {
            Loggers.d(e, "Exception")
        } finally {
            // Runs on every path, including the early return and caught exceptions, so the
            // activity never stays open.
            finish()
        }
    }
}
