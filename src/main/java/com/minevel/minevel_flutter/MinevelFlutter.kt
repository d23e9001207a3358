/*
 * Bridges Flutter method-channel calls to the QG SDK singleton. Each public handler takes the
 * decoded argument map, checks or casts the values it needs, calls QG.getInstance(context) and
 * answers through the channel's Result with success or an error code. Shared state is small: a
 * Handler on the main looper that delivers asynchronous recommendation replies, and the current
 * Activity, which setActivity must store before configure runs, since configure answers with an
 * error without it. Data tracking settings move as a JSON string built from the companion
 * constants in both directions, so getDataTrackingConfig's output can be fed back into
 * setDataTrackingConfig.
 */
package com.minevel.minevel_flutter

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.syleza.sdk.DataTrackingConfig
import com.syleza.sdk.QG
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject

class MinevelFlutter(private val context: Context) {
    /**
     * Keys of the data-tracking JSON: DEFAULT_TRACKER_NAME names the one tracker object read or
     * written, the next two name its boolean fields, and CONFIG_STRING_KEY is the argument that
     * carries the incoming JSON string.
     */
    companion object {
        const val DEFAULT_TRACKER_NAME = "default"
        const val CONFIG_STRING_KEY = "config"
        const val COLLECT_LOCATION_KEY = "collectLocation"
        const val COLLECT_AAID_KEY = "collectAaid"
    }
    /**
     * Bound to the main looper so replies from SDK callbacks can be posted back onto the main
     * thread, where Flutter expects Result calls.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written only by setActivity and read by configure; it is null before setActivity runs or
     * after it is given null.
     */
    private var activity: Activity? = null

    //region user identification
    fun setUserId (arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val userId = arguments["userId"] as? String
        // Null (missing or not a String) and "" are both rejected; the name, contact and city
        // setters below follow the same pattern for their own key.
        if (userId == null || userId.isEmpty()) {
            result.error("ILLEGAL_ARGUMENT", "setUserId: userId should not be null or empty", null)
        } else {
            QG.getInstance(context).setUserId(userId)
            result.success(null)
        }
    }

    fun setUniversalLinkDomains (result: MethodChannel.Result) {
        // Always answers NOT_SUPPORTED and never reaches the SDK.
        result.error("NOT_SUPPORTED", "setUniversalLinkDomains}: method is not supported in android", null)
    }
    //endregion

    //region user profile attributes
    fun setEmail(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val email = arguments["email"] as? String
        if (email == null || email.isEmpty()) {
            result.error("ILLEGAL_ARGUMENT", "setEmail: email should not be null or empty", null)
        } else {
            QG.getInstance(context).setEmail(email)
            result.success(null)
        }
    }

    fun setPhoneNumber(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val phoneNo = arguments["phoneNo"] as? String
        if (phoneNo == null || phoneNo.isEmpty()) {
            result.error("ILLEGAL_ARGUMENT", "setPhoneNumber: phoneNo should not be null or empty", null)
        } else {
            QG.getInstance(context).setPhoneNumber(phoneNo)
            result.success(null)
        }
    }

    fun setName(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val name = arguments["name"] as? String
        if (name == null || name.isEmpty()) {
            result.error("ILLEGAL_ARGUMENT", "setName: name should not be null or empty", null)
        } else {
            QG.getInstance(context).setName(name)
            result.success(null)
        }
    }

    fun setFirstName(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val firstName = arguments["firstName"] as? String
        if (firstName == null || firstName.isEmpty()) {
            result.error("ILLEGAL_ARGUMENT", "setFirstName: firstName should not be null or empty", null)
        } else {
            QG.getInstance(context).setFirstName(firstName)
            result.success(null)
        }
    }

    fun setLastName(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val lastName = arguments["lastName"] as? String
        if (lastName == null || lastName.isEmpty()) {
            result.error("ILLEGAL_ARGUMENT", "setLastName: lastName should not be null or empty", null)
        } else {
            QG.getInstance(context).setLastName(lastName)
            result.success(null)
        }
    }

    fun setYearOfBirth(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val year = arguments["year"] as? Int
        // Only null or non-positive values are rejected, here and in the month and day setters; no
        // upper bound is checked, so a month of 13 or a day of 40 is passed on to the SDK as is.
        if (year == null || year <= 0) {
            result.error("ILLEGAL_ARGUMENT", "setYearOfBirth: year should not be null or non-positive", null)
        } else {
            QG.getInstance(context).setYearOfBirth(year)
            result.success(null)
        }
    }

    fun setMonthOfBirth(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val month = arguments["month"] as? Int
        if (month == null || month <= 0) {
            result.error("ILLEGAL_ARGUMENT", "setMonthOfBirth: month should not be null or non-positive", null)
        } else {
            QG.getInstance(context).setMonthOfBirth(month)
            result.success(null)
        }
    }

    fun setDayOfBirth(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val day = arguments["day"] as? Int
        if (day == null || day <= 0) {
            result.error("ILLEGAL_ARGUMENT", "setDayOfBirth: day should not be null or non-positive", null)
        } else {
            QG.getInstance(context).setDayOfBirth(day)
            result.success(null)
        }
    }

    fun setCity(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val city = arguments["city"] as? String
        if (city == null || city.isEmpty()) {
            result.error("ILLEGAL_ARGUMENT", "setCity: city should not be null or empty", null)
        } else {
            QG.getInstance(context).setCity(city)
            result.success(null)
        }
    }
    //endregion

    //region custom user parameter as key and value pair
    fun setCustomKey(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val key = arguments["key"] as? String
        // Only a null key is rejected: an empty key is accepted, and the value is passed on
        // untyped, null included.
        if (key == null) {
            result.error("ILLEGAL_ARGUMENT", "setCustomKey: key should not be null", null)
        } else {
            QG.getInstance(context).setCustomUserParameter(key, arguments["value"])
            result.success(null)
        }
    }
    //endregion

    //region method related to recommendation
    fun getRecommendation (arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        // A plain cast is used, so scenarioId must be present as a String; productId and
        // parameters may be absent.
        val scenarioId = arguments["scenarioId"] as String
        val productId = arguments["productId"]  as? String
        val parameters = arguments["parameters"] as? HashMap<*, *>
        // The parameter map is turned into a JSONObject, and null is passed on when no parameters
        // were sent.
        val params = if (parameters != null) JSONObject(parameters) else null
        QG.getInstance(context).getRecommendationWithScenarioId(scenarioId, productId, params) { response ->
            handler.post {
                // A null response and an empty one (length 0) both reach Dart as null; any other
                // response is sent as its string form.
                if (response != null && response.length() != 0) {
                    result.success(response.toString())
                } else {
                    result.success(null)
                }
            }
        }
    }

    fun logRecommendationClicked (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val scenarioId = arguments["scenarioId"] as String
        val productId = arguments["productId"] as String
        val recommendationId = arguments["recommendationId"] as String

        val rawModelId = arguments["modelId"]
        // Dart integers arrive over the channel as Int when they fit in 32 bits and as Long
        // otherwise, so both are widened to Long: 42 arrives as Int and becomes 42L, while
        // 5000000000 arrives as Long and is kept.
        val modelId = when (rawModelId) {
            is Int -> rawModelId.toLong()
            is Long -> rawModelId
            else -> {
                result.error("ILLEGAL_ARGUMENT", "logRecommendationClicked: modelId should be Int or Long", null)
                // Returning here keeps the SDK call and a second Result reply from running after
                // the error.
                return
            }
        }

        QG.getInstance(context).logRecommendationClicked(scenarioId, modelId, productId, recommendationId)
        result.success(null)
    }
    //endregion

    //region configure method
    fun configure(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val appId = arguments["appId"] as? String
        if (appId == null) {
            result.error("ILLEGAL_ARGUMENT", "configure: appId should not be null", null)
        } else {
            // The SDK initializers below are given an Application, so the application context is
            // cast to one.
            val application = context.applicationContext as Application
            val version = arguments["version"] as String
            val senderId = arguments["senderId"] as? String
            // The overload that takes a senderId is used only when a senderId String is present;
            // otherwise the four-argument form runs.
            if (senderId != null) {
                QG.initializeSdkForHybrid(application, "flutter", version, appId, senderId)
            } else {
                QG.initializeSdkForHybrid(application, "flutter", version, appId)
            }
            // In-app setup runs after SDK initialization and before the activity is handed over.
            QG.initializeInApp(application)
            // Copied to a local val so the mutable nullable property can be smart-cast; both
            // initializers have already been called by now, so a null activity still yields an
            // error after initialization has happened.
            val currentActivity = activity
            if (currentActivity != null) {
                QG.setInAppCurrActivity(currentActivity)
                result.success(null)
            } else {
                result.error("ILLEGAL_ARGUMENT", "activity should not be null, please call setActivity() before this configure", null)
            }
        }
    }
    //endregion

    //region logData
    fun logEvent(arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        val eventName = arguments["eventName"] as String
        val parameters = arguments["parameters"] as? HashMap<*, *>
        val params = if (parameters != null) JSONObject(parameters) else null
        // vts is read only when it arrives as a Double; a Dart int such as 10 comes over as Int,
        // so as? Double gives null.
        val vts = arguments["vts"] as? Double
        val vtsCurr = arguments["vtsCurr"] as? String
        // Only a currency without an amount is rejected; an amount without a currency, or neither,
        // goes through, so vts 9.5 with vtsCurr null is logged.
        if (vts == null && vtsCurr != null) {
            result.error("ILLEGAL_ARGUMENT", "logEvent: valueToSum shouldn't be null if the currency is not null", null)
        } else {
            QG.getInstance(context).logEvent(eventName, params, vts, vtsCurr)
            result.success(null)
        }
    }
    //endregion

    fun getMinevelId (arguments: HashMap<String, Any?>, result: MethodChannel.Result){
        // Replies with whatever the SDK returns, with no checks.
        result.success(QG.getInstance(context).getMinevelId())
    }

    fun renewMinevelId (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        QG.getInstance(context).renewMinevelId()
        result.success(null)
    }

    fun setAttributionWindow (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val seconds = arguments["seconds"] as? Int
        // seconds must be a positive Int: 0 and -5 are rejected, and so is a value that arrives as
        // another type; the click window below uses the same rule.
        if (seconds == null || seconds <= 0){
            result.error("ILLEGAL_ARGUMENT", "setAttributionWindow: seconds should not be null or non-positive", null)
        } else {
            QG.getInstance(context).setAttributionWindow(seconds)
            result.success(null)
        }
    }

    fun setClickAttributionWindow (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val seconds = arguments["seconds"] as? Int
        if (seconds == null || seconds <= 0){
            result.error("ILLEGAL_ARGUMENT", "setClickAttributionWindow: seconds should not be null or non-positive", null)
        } else {
            QG.getInstance(context).setClickAttributionWindow(seconds)
            result.success(null)
        }
    }

    //region data tracking
    fun getDataTrackingConfig(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val config = QG.getInstance(context).dataTrackingConfig
        // Builds {"default":{"collectLocation":…,"collectAaid":…}} and sends it as a string, the
        // same shape setDataTrackingConfig parses.
        val configJson = JSONObject()
        val defaultConfigJson = JSONObject()
        try {
            defaultConfigJson.put(COLLECT_LOCATION_KEY, config.collectLocation)
            defaultConfigJson.put(COLLECT_AAID_KEY, config.collectAaid)
            configJson.put(DEFAULT_TRACKER_NAME, defaultConfigJson)
            result.success(configJson.toString())
        } catch (e: JSONException) {
            result.error("ILLEGAL_ARGUMENT", "getDataTrackingConfig: failed to process JSON", null)
        }

    }

    fun setDataTrackingConfig (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // A missing or non-String config argument ends the call with an error before any parsing.
        val configString = arguments[CONFIG_STRING_KEY] as? String
        if (configString == null) {
            result.error("ILLEGAL_ARGUMENT", "setDataTrackingConfig: null config string", null)
            return
        }
        try {
            val configJson = JSONObject(configString)
            // optJSONObject gives null when "default" is absent or is not an object, and that case
            // is reported as an error instead of falling back to defaults.
            val defaultConfig = configJson.optJSONObject(DEFAULT_TRACKER_NAME)
            if (defaultConfig == null) {
                result.error("ILLEGAL_ARGUMENT", "setDataTrackingConfig: failed to process default config", null)
                return
            }
            // Missing fields fall back to location off and AAID on, so {"default":{}} yields
            // DataTrackingConfig(false, true).
            val collectLocation = defaultConfig.optBoolean(COLLECT_LOCATION_KEY, false)
            val collectAaid = defaultConfig.optBoolean(COLLECT_AAID_KEY, true)
            QG.getInstance(context).setDataTrackingConfig(DataTrackingConfig(collectLocation, collectAaid))
            result.success(null)
        } catch (e: JSONException) {
            result.error("ILLEGAL_ARGUMENT", "setDataTrackingConfig: failed to process JSON", null)
        }
    }
    //endregion

    //region current activity, needed by configure
    fun setActivity(activity: Activity?) {
        // Storing null is allowed and makes a later configure answer with an error.
        this.activity = activity
    }
    //endregion

    //region in-app message
    fun hideInAppCampaigns (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        QG.getInstance(context).hideInAppCampaigns()
        result.success(null)
    }
    //endregion

    fun flush (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        QG.getInstance(context).flush()
        result.success(null)
    }

    //region stored notifications and push messages
    fun enableStoredNotifications (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        QG.getInstance(context).enablePushNotificationStorage()
        result.success(null)
    }

    fun getStoredNotifications (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        result.success(QG.getInstance(context).storedNotificationString)
    }

    fun setStoredNotificationsLimit (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // limit must be present as an Int; 0 is accepted, since only negatives are rejected.
        val limit = arguments["limit"] as Int
        if (limit < 0) {
            result.error("ILLEGAL_ARGUMENT", "setStoredNotificationsLimit: limit should not be null or negative", null)
        } else {
            QG.getInstance(context).setMaxNumStoredNotifications(limit)
            result.success(null)
        }
    }

    fun deleteAllStoredNotifications (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        QG.getInstance(context).deleteStoredNotifications()
        result.success(null)
    }

    fun deleteStoredNotification (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val index = arguments["index"] as Int
        // Index 0 is accepted; only negative indexes are rejected, and no upper bound is checked
        // here.
        if (index < 0) {
            result.error("ILLEGAL_ARGUMENT", "deleteStoredNotification: index should not be null or negative", null)
        } else {
            QG.getInstance(context).deleteNotificationAtIndex(index)
            result.success(null)
        }
    }

    fun handleRemoteMessage (arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        // messageString must be present as a String and is handed to the SDK without being parsed
        // here.
        val messageString = arguments["messageString"] as String
        QG.getInstance(context).handleRemoteMessagePayload(messageString)
        result.success(null)
    }

    fun isMinevelPush(arguments: HashMap<String, Any?>, result: MethodChannel.Result) {
        val messageString = arguments["messageString"] as String
        // Replies with the SDK's answer for the given payload string.
        result.success(QG.getInstance(context).isMinevelPush(messageString))
    }
    //endregion
}
