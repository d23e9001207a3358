package com.minevel.aideal

import android.annotation.SuppressLint
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.minevel.aideal.ext.encodeToBase64
import com.minevel.aideal.ext.escapeForJavascript
import com.minevel.aideal.model.EmitArgFromWebView
import com.minevel.common.MinevelLogger
import io.socket.client.Ack
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Provides the designated methods to handle WebView client.
 *
 */
open class WebViewBridge(private var listener: Listener) {

    companion object {
        private const val JAVASCRIPT_INTERFACE_NAME = "AiDealMobileSDK"
    }

    interface Listener {
        fun onEmit(event: String, data: Any?, ack: Ack?)

        @Throws(IOException::class, JSONException::class)
        fun onPage(data: String, ack: Ack)

        @Throws(JSONException::class)
        fun onConversion(data: String)
    }

    private var webView: WebView? = null

    /**
     * Base64 keeps the script text free of quoting problems; atob decodes it and eval runs it.
     * Nothing runs before bind has stored the WebView.
     */
    private fun injectScript(script: String) {
        // loadUrl is posted to the WebView's own thread.
        webView?.post {
            webView?.loadUrl("javascript: eval(atob('${script.encodeToBase64()}'))")
        }
    }

    private fun sendEmit(event: String) {
        sendEmit(event, null)
    }

    private fun sendEmit(event: String, data: JSONObject?) {
        // A null data is interpolated as the text null, so the page receives the string 'null'.
        val payload = data?.toString()?.escapeForJavascript()
        injectScript("__zc.socket.dispatch('${event.escapeForJavascript()}', '${payload}')")
    }

    @SuppressLint("AddJavascriptInterface")
    fun bind(webView: WebView) {
        // Unless both DOM storage and JavaScript are enabled, binding stops here: no interface is
        // added and the WebView is not stored.
        if (!webView.settings.domStorageEnabled) {
            Log.w("AiDeal", "DOM storage is not enabled for the WebView")
            return
        }
        if (!webView.settings.javaScriptEnabled) {
            Log.w("AiDeal", "JavaScript is not enabled for the WebView")
            return
        }

        // Add @JavascriptInterface annotated methods which handle the communication between web
        // view and SDK in this scope and set name as 'AiDealMobileSDK'
        // IMPORTANT: addJavascriptInterface can be exploited to run arbitrary Java code on the
        // user's device via JavaScript injected into WebView, so the interface:
        // a) Restricts parameter type to String.
        // b) Parses the data before using it.
        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)

        // Stored only after the interface is added; until then injected scripts are dropped.
        this.webView = webView
    }

    /**
     * Forwards an event from the web page to the listener; when the payload carries an id,
     * the acknowledgement is dispatched back to the page under that id.
     */
    @JavascriptInterface
    fun emit(payload: String?) {
        // JavascriptInterface methods are called on a WebView background thread, not the main
        // thread.
        if (payload == null) {
            Log.w("AiDeal", "Emit data is null")
            return
        }

        // A payload that cannot be parsed is dropped without a log.
        val emitArg = EmitArgFromWebView.fromString(payload) ?: return

        if (emitArg.id != null) {
            listener.onEmit(emitArg.event, emitArg.data) {
                // The reply is dispatched under the request id so the page can match it to its
                // call.
                sendEmit(emitArg.id, it[0] as JSONObject?)
            }
        } else {
            listener.onEmit(emitArg.event, emitArg.data, null)
        }
    }

    /**
     * Passes the page init data to the listener and dispatches the reply back under the page id
     */
    @JavascriptInterface
    fun page(payload: String?) {
        if (payload == null) {
            Log.w("AiDeal", "Page data is null")
            return
        }

        try {
            val jsonObject = JSONObject(payload)

            // optString returns an empty string for a missing key, so a missing id is rejected by
            // the empty check.
            val id = jsonObject.optString("id")
            if (id.isNullOrEmpty()) {
                Log.w("AiDeal", "Page data id is null or empty")
                return
            }

            val data = jsonObject.optString("data")
            if (data.isNullOrEmpty()) {
                Log.w("AiDeal", "Page init data is null")
                return
            }

            listener.onPage(jsonObject.optString("data")) {
                sendEmit(jsonObject.optString("id"), it[0] as JSONObject?)
            }
        } catch (e: Exception) {
            MinevelLogger.Loggers.w("AiDeal", e.message)
        }
    }

    /**
     * Forwards the "data" field of the payload to the listener when it is not empty
     */
    @JavascriptInterface
    fun conversion(payload: String?) {
        if (payload == null) {
            Log.w("AiDeal", "Conversion data is null")
            return
        }

        try {
            val jsonObject = JSONObject(payload)
            // A payload without a non-empty data field is ignored.
            if (!jsonObject.optString("data").isNullOrEmpty()) {
                listener.onConversion(jsonObject.optString("data"))
            }
        } catch (e: Exception) {
            MinevelLogger.Loggers.w("AiDeal", e.message)
        }
    }
}
