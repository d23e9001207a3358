/*
 * Lets a page shown in a WebView ask the SDK for recommendations and get them back as a JavaScript
 * promise. addInterface registers JsInterface under the name MinevelSdk, and inject then evaluates
 * a script that builds window.qg and window.minevel on top of it. A page call
 * qg('getRecommendationByScenario', options, callback) creates a promise stored in
 * MinevelSdk.promises. The native side later settles it by posting MinevelSdk.resolve or reject
 * back into the page. Every script is posted to the main thread through postScript, and the
 * promise id is the only link between a request and its reply.
 */
package com.minevel.aiqua.sdk.inapp

import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.minevel.aiqua.sdk.BundleUtil
import com.minevel.common.MinevelLogger
import com.syleza.sdk.QG
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object InAppWebBridge {
    // Installs window.qg / window.minevel in the page, backed by the "MinevelSdk" JavaScript interface
    private val script = """
if (!window.qg) {
    var self = MinevelSdk;
    
    var minevelSdk = function() {
        if (!arguments || arguments.length == 0) {
            console.log('qg is called but invalid');
            return;
        }

        var method = arguments[0];
        console.log('qg is called:', method, arguments.length);
        if (method == 'getRecommendationByScenario') {
            if (arguments.length >= 3) {
                var options = JSON.stringify(arguments[1]);
                var callback = arguments[2];
                var {promiseId, promise} = self.newPromise()
                promise.then(result => {
                    var recItems = result[0];
                    var recId = result[1];
                    var scenarioId = result[2];
                    var modelId = result[3];

                    var items = JSON.parse(decodeURIComponent(escape(atob(recItems)))).map(item => {
                        if (item.url.indexOf('?') !== -1) {
                            item.url += '&';
                        } else {
                            item.url += '?';
                        }
                        item.url += 'MinevelSdkRecId=' + encodeURI(recId);
                        item.url += '&MinevelSdkScenarioId=' + encodeURI(scenarioId);
                        item.url += '&MinevelSdkModelId=' + encodeURI(modelId);
                        item.url += '&MinevelSdkProductId=' + encodeURI(item.productId);
                        return item;
                    });
                    callback(null, items);
                }).catch(error => {
                    callback(error, null);
                })

                self.getRecommendationByScenario(promiseId, options);
            }
        }
    }
    
    window.qg = minevelSdk;
    window.minevel = minevelSdk;

    self.promises = {};

    self.newPromise = function() {
        const promiseId = performance.now().toString();
        console.log('promise id:', promiseId);
        const promise = new Promise((resolve, reject) => {
            self.promises[promiseId] = {resolve: resolve, reject: reject};
        });
        return {promiseId: promiseId, promise: promise};
    }
    
    self.takePromise = function(promiseId) {
        const promise = self.promises[promiseId];
        delete self.promises[promiseId];
        return promise;
    }
    
    self.resolve = function(promiseId, result) {
        console.log('resolve:', promiseId, result)
        var promise = self.takePromise(promiseId);
        if (promise) {
            promise.resolve(result);
        }
    }

    self.reject = function(promiseId, error) {
        console.log('reject:', promiseId, error)
        var promise = self.takePromise(promiseId);
        if (promise) {
            promise.reject(error);
        }
    }
}
    """.trimIndent()

    /**
     * The script's window.qg guard makes repeat injection into the same page a no-op. It reads the
     * MinevelSdk object, so the page must already see the interface added by addInterface.
     */
    fun inject(webView: WebView) {
        postScript(webView, script)
    }

    fun addInterface(webView: WebView) {
        // JsInterface holds the WebView only weakly, so the registered interface does not keep the
        // view alive.
        webView.addJavascriptInterface(JsInterface(webView), "MinevelSdk")
    }

    private fun postScript(webView: WebView, script: String) {
        // WebView calls must run on the UI thread, while JavascriptInterface methods are invoked
        // on a background thread, so every script is handed to runOnMainThread.
        BundleUtil.runOnMainThread {
            evaluateScript(webView, script)
        }
    }

    private fun evaluateScript(webView: WebView, script: String) {
        // A null callback discards the script's result value.
        webView.evaluateJavascript(script, null)
    }

    class JsInterface(webView: WebView) {
        private val webViewRef: WeakReference<WebView> = WeakReference(webView)

        // Items are passed Base64-encoded; the page script decodes them and appends tracking parameters
        private fun resolvePromise(webView: WebView, promiseId: String, json: JSONObject?) {
            val items = json?.optJSONArray("items")
            val recId = json?.optString("recId")
            val scenarioId = json?.optString("scenarioId")
            val modelId = json?.optString("modelId")
            MinevelLogger.Loggers.d("recommendations: %s, %s, %s, %s", recId, scenarioId, modelId, json)

            // A null json, or one without an items array, rejects the promise instead of resolving
            // it.
            if (items == null) {
                postScript(webView, "MinevelSdk.reject(" + JSONObject.quote(promiseId) + ", `Error getting recommendations`);")
            } else {
                // NO_WRAP keeps the Base64 text free of line breaks, and its alphabet has no
                // quotes, so it can sit inside the double-quoted literal unescaped; the other
                // values go through JSONObject.quote.
                val base64Items = Base64.encodeToString(items.toString().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
                // The page receives a four-element array [items, recId, scenarioId, modelId],
                // which the script's then handler reads by index.
                postScript(webView, "MinevelSdk.resolve(" + JSONObject.quote(promiseId) + ", [\"" + base64Items + "\", " + JSONObject.quote(recId.toString()) + ", " + JSONObject.quote(scenarioId.toString()) + ", " + JSONObject.quote(modelId.toString()) + "]);")
            }
        }

        @JavascriptInterface
        fun getRecommendationByScenario(promiseId: String, options: String?) {
            MinevelLogger.Loggers.d("getRecommendationByScenario: %s, %s", promiseId, options)
            // If the WebView has been collected, the call returns with no reply and the page
            // promise stays pending.
            val webView = webViewRef.get() ?: return

            // Options that are null or do not parse as a JSON object reject with 'No options'.
            val json = options?.let {
                try {
                    JSONObject(it)
                } catch (t: Throwable) {
                    MinevelLogger.Loggers.d(t, "parse options failed")
                    null
                }
            }

            if (json == null) {
                postScript(webView, "MinevelSdk.reject(" + JSONObject.quote(promiseId) + ", 'No options')");
            } else {
                try {
                    // scenarioId is read from the options themselves, and the whole options object
                    // is passed along too; the callback settles the promise with whatever JSON it
                    // receives.
                    QG.getInstance(webView.context)
                            .getRecommendationWithScenarioId(json.optString("scenarioId"), json) {
                                resolvePromise(webView, promiseId, it)
                            }
                } catch (t: Throwable) {
                    MinevelLogger.Loggers.d(t, "failed to get recommendation")
                    // A throw from the request call itself rejects the promise with the exception
                    // message, quoted for JavaScript.
                    postScript(webView, "MinevelSdk.reject(" + JSONObject.quote(promiseId) + ", " + JSONObject.quote(t.message.toString()) + ")")
                }
            }
        }
    }
}
