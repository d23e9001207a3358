/*
 * Exposes native SDK calls to JavaScript running in a WebView and sends asynchronous results back
 * by evaluating script in the same page. register attaches one bridge under the name jsObject. The
 * page then calls the annotated methods with JSON text, which they parse and pass to EventTracker.
 * Calls that carry a callbackId answer by building a resolve or reject call on that same jsObject
 * name. Each argument of that call is a template literal, escaped first, and the script runs
 * through evaluate on the WebView's thread.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.minevel.common.MinevelLogger;
import com.minevel.common.json.JsonExtensionsKt;
import com.syleza.sdk.CompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptBridge {
  private final Context context;
  private final WebView webView;
  private final String jsObject;

  JavascriptBridge(Context context, WebView webView, String jsObject) {
    this.context = context;
    this.webView = webView;
    this.jsObject = jsObject;
  }

  /**
   * The one jsObject string names both the injected interface and the receiver of the resolve and
   * reject calls that evaluate later builds.
   */
  static void register(Context context, WebView webView, String jsObject) {
    webView.addJavascriptInterface(new JavascriptBridge(context, webView, jsObject), jsObject);
  }

  /**
   * Annotated methods run on a WebView background thread, but evaluateJavascript must be called on
   * the WebView's own thread, so the script is posted there. A result that is neither null nor the
   * JSON text "null" is only logged.
   */
  private void evaluate(final String script) {
    webView.post(new Runnable() {
      @Override
      public void run() {
        webView.evaluateJavascript(script, new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String value) {
            if (value != null && !"null".equals(value)) {
              MinevelLogger.d("Javascript evaluation result: %s", value);
            }
          }
        });
      }
    });
  }

  /**
   * Escapes JSON text so that it reads back as the same text inside a template literal: each
   * backslash, double quote, slash and listed control character gets a backslash. For example
   * {"a":"x"} becomes {\"a\":\"x\"}, and the literal `{\"a\":\"x\"}` evaluates back to {"a":"x"}.
   * Backticks and dollar signs are left for the caller to escape.
   */
  public static String escapeJson(String input) {
    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < input.length(); i++) {
      char ch = input.toCharArray()[i];

      switch (ch) {
        case '\0': builder.append("\\0"); break;
        case '\b': builder.append("\\b"); break;
        case '\f': builder.append("\\f"); break;
        case '\n': builder.append("\\n"); break;
        case '\r': builder.append("\\r"); break;
        case '\t': builder.append("\\t"); break;
        case '/': builder.append("\\/"); break;
        case '\\': builder.append("\\\\"); break;
        case '"': builder.append("\\\""); break;
        default: builder.append(ch);
      }
    }

    return builder.toString();
  }

  /**
   * Stops a value from closing the template literal or opening a ${} substitution, and doubles
   * backslashes so they survive. A null input becomes the text "null" through String.valueOf.
   */
  private static String escapeTemplateLiteral(String input) {
    String value = String.valueOf(input);
    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);

      switch (ch) {
        case '\\': builder.append("\\\\"); break;
        case '`': builder.append("\\`"); break;
        case '$': builder.append("\\$"); break;
        default: builder.append(ch);
      }
    }

    return builder.toString();
  }

  @JavascriptInterface
  public String getPlatform() {
    return "android";
  }

  @JavascriptInterface
  public String getVersion() {
    return BundleUtil.getSdkVersion();
  }

  /**
   * Expects {"eventName": ..., "parameters"?: {...}, "vts"?: number}. A missing eventName or a
   * non-numeric vts throws, so the failure is logged and no event is tracked. For example
   * {"eventName":"view","vts":1.5} calls trackEventAtValue("view", null, 1.5).
   */
  @JavascriptInterface
  public void logEvent(String payload) {
    try {
      JSONObject payloadObj = new JSONObject(payload);
      String eventName = payloadObj.getString("eventName");
      JSONObject parameters = payloadObj.optJSONObject("parameters");
      EventTracker eventTracker = EventTracker.getInstance(context);

      if (payloadObj.has("vts")) {
        eventTracker.trackEventAtValue(eventName, parameters, Double.valueOf(payloadObj.getDouble("vts")));
      } else {
        eventTracker.trackEventAtValue(eventName, parameters, null);
      }
    } catch (JSONException e) {
      MinevelLogger.d(e, "Log event exception");
    }
  }

  /**
   * Both key and value are required. The value passes through as whatever JSON type it holds:
   * string, number, boolean, nested object or array.
   */
  @JavascriptInterface
  public void setCustomKey(String payload) {
    try {
      JSONObject payloadObj = new JSONObject(payload);
      String key = payloadObj.getString("key");
      Object value = payloadObj.get("value");
      EventTracker eventTracker = EventTracker.getInstance(context);

      eventTracker.setUserProperty(key, value);
    } catch (JSONException e) {
      MinevelLogger.d(e, "Set custom key exception");
    }
  }

  @JavascriptInterface
  public void nativeGetRecommendationByScenario(final String callbackId, String payload) {
    try {
      JSONObject payloadObj = new JSONObject(payload);
      String scenarioId = payloadObj.getString("scenarioId");
      String productId = JsonExtensionsKt.optStringOr(payloadObj, "productId", null);
      JSONObject filter = payloadObj.optJSONObject("filter");
      // optInt yields 0 when num is absent or not numeric, and only positive counts are sent as
      // num_items. For example {"scenarioId":"s1","num":5} gives parameters {"num_items":5} and a
      // null productId.
      int num = payloadObj.optInt("num");
      String userId = JsonExtensionsKt.optStringOr(payloadObj, "user_id", null);

      JSONObject parameters = new JSONObject();

      if (filter != null) {
        parameters.put("filter", filter);
      }

      if (num > 0) {
        parameters.put("num_items", num);
      }

      if (BundleUtil.isNonEmpty(userId)) {
        parameters.put("user_id", userId);
      }

      EventTracker.getInstance(context).getRecommendationWithScenarioId(scenarioId, productId, parameters, new CompletionHandler() {
        @Override
        public void onComplete(JSONObject payload) {
          // A null payload counts as failure and rejects with a fixed message.
          if (payload == null) {
            evaluate(jsObject + ".rejectGetRecommendationByScenario(`" + escapeTemplateLiteral(callbackId) + "`, `Error getting recommendations`);");
          } else {
            // The JSON is escaped first and then its backticks and dollar signs, so the page
            // receives the exact JSON text as a string.
            evaluate(jsObject + ".resolveGetRecommendationByScenario(`" + escapeTemplateLiteral(callbackId) + "`, `" + escapeJson(payload.toString()).replace("`", "\\`").replace("$", "\\$") + "`);");
          }
        }
      });
    } catch (JSONException e) {
      // A parse failure, such as a missing scenarioId, rejects at once without calling
      // EventTracker.
      evaluate(jsObject + ".rejectGetRecommendationByScenario(`" + escapeTemplateLiteral(callbackId) + "`, `" + escapeTemplateLiteral(e.getMessage()) + "`);");
    }
  }

  /**
   * Parses only to validate the payload. On success the original payload text, not the parsed
   * object, is echoed back.
   */
  @JavascriptInterface
  public void nativeEcho(String callbackId, String payload) {
    try {
      new JSONObject(payload);

      evaluate(jsObject + ".resolveEcho(`" + escapeTemplateLiteral(callbackId) + "`, `" + escapeTemplateLiteral(payload) + "`);");
    } catch (JSONException e) {
      evaluate(jsObject + ".rejectEcho(`" + escapeTemplateLiteral(callbackId) + "`, `" + escapeTemplateLiteral(e.getMessage()) + "`);");
    }
  }
}
