/*
 * Routes calls arriving on the "minevel_flutter" method channel to the shared MinevelFlutter
 * instance. startListening creates the channel and registers this handler, and stopListening
 * unregisters it, so calls reach onMethodCall only between those two calls. onMethodCall checks
 * that the arguments are a map, picks the MinevelFlutter method by call name, and hands over the
 * Result, so that method sends the reply to Dart. Names with no matching branch are answered with
 * notImplemented.
 */
package com.minevel.minevel_flutter

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Handles method channel requests which is called via dart/flutter.
 */
@Suppress("UNCHECKED_CAST")
class MethodCallHandlerImpl(private val minevelFlutter: MinevelFlutter) : MethodCallHandler {
    /**
     * Null until startListening and again after stopListening; stopListening checks it so that
     * stopping when not listening does nothing.
     */
    private var channel: MethodChannel? = null
    override fun onMethodCall(call: MethodCall, result: Result) {
        // The safe cast gives null when the arguments are absent or are not a HashMap, for example
        // a list or a plain string. Generic types are erased, so the key and value types are not
        // checked here; MinevelFlutter reads the values itself.
        val request = call.arguments as? HashMap<String, Any?>
        if (request == null) {
            // For example, "flush" called with a list replies with code ILLEGAL_ARGUMENT and
            // message "flush: arguments should be a hashmap". The return that follows stops the
            // call from getting a second reply from the dispatch below.
            result.error("ILLEGAL_ARGUMENT", "${call.method}: arguments should be a hashmap", null)
            return
        }
        // Every matched branch returns, so each call gets exactly one reply: from the
        // MinevelFlutter method, or from notImplemented below.
        when (call.method) {
            "configure" -> {
                minevelFlutter.configure(request, result)
                return
            }
            "getRecommendation" -> {
                minevelFlutter.getRecommendation(request, result)
                return
            }
            "logRecommendationClicked" -> {
                minevelFlutter.logRecommendationClicked(request, result)
                return
            }
            "handleRemoteMessage" -> {
                minevelFlutter.handleRemoteMessage(request, result)
                return
            }
            "setUniversalLinkDomains" -> {
                // This is the only branch that does not pass the request on, but a map argument is
                // still needed to get past the check above.
                minevelFlutter.setUniversalLinkDomains(result)
                return
            }
            "isMinevelPush" -> {
                minevelFlutter.isMinevelPush(request, result)
                return
            }
            "getMinevelId" -> {
                minevelFlutter.getMinevelId(request, result)
                return
            }
            "renewMinevelId" -> {
                minevelFlutter.renewMinevelId(request, result)
                return
            }
            "logEvent" -> {
                minevelFlutter.logEvent(request, result)
                return
            }
            "flush" -> {
                minevelFlutter.flush(request, result)
                return
            }
            "hideInAppCampaigns" -> {
                minevelFlutter.hideInAppCampaigns(request, result)
                return
            }
            "setDataTrackingConfig" -> {
                minevelFlutter.setDataTrackingConfig(request, result)
                return
            }
            "getDataTrackingConfig" -> {
                minevelFlutter.getDataTrackingConfig(request, result)
                return
            }
            "setCustomKey" -> {
                minevelFlutter.setCustomKey(request, result)
                return
            }
            "setName" -> {
                minevelFlutter.setName(request, result)
                return
            }
            "setEmail" -> {
                minevelFlutter.setEmail(request, result)
                return
            }
            "setUserId" -> {
                minevelFlutter.setUserId(request, result)
                return
            }
            "setPhoneNumber" -> {
                minevelFlutter.setPhoneNumber(request, result)
                return
            }
            "setFirstName" -> {
                minevelFlutter.setFirstName(request, result)
                return
            }
            "setLastName" -> {
                minevelFlutter.setLastName(request, result)
                return
            }
            "setCity" -> {
                minevelFlutter.setCity(request, result)
                return
            }
            "setYearOfBirth" -> {
                minevelFlutter.setYearOfBirth(request, result)
                return
            }
            "setMonthOfBirth" -> {
                minevelFlutter.setMonthOfBirth(request, result)
                return
            }
            "setDayOfBirth" -> {
                minevelFlutter.setDayOfBirth(request, result)
                return
            }
            "setAttributionWindow" -> {
                minevelFlutter.setAttributionWindow(request, result)
                return
            }
            "deleteStoredNotification" -> {
                minevelFlutter.deleteStoredNotification(request, result)
                return
            }
            "deleteAllStoredNotifications" -> {
                minevelFlutter.deleteAllStoredNotifications(request, result)
                return
            }
            "getStoredNotifications" -> {
                minevelFlutter.getStoredNotifications(request, result)
                return
            }
            "setStoredNotificationsLimit" -> {
                minevelFlutter.setStoredNotificationsLimit(request, result)
                return
            }
            "enableStoredNotifications" -> {
                minevelFlutter.enableStoredNotifications(request, result)
                return
            }
            "setClickAttributionWindow" -> {
                minevelFlutter.setClickAttributionWindow(request, result)
                return
            }
        }
        // Reached only when the method name matches no branch, for example a misspelled name. The
        // Dart caller then gets a MissingPluginException.
        result.notImplemented()
    }

    /**
     * Starts listening to the method channel and listening to new messages.
     *
     * @param messenger BinaryMessenger provided by Flutter
     */
    fun startListening(messenger: BinaryMessenger) {
        // The channel name must match the one used on the Dart side, or calls never arrive here.
        channel = MethodChannel(messenger, "minevel_flutter")
        channel!!.setMethodCallHandler(this)
    }

    /**
     * Stops listening to the method channel & disables callback to Flutter.
     */
    fun stopListening() {
        if (channel == null) {
            return
        }
        // Clearing the handler on the messenger stops further messages from reaching this object.
        // Setting the field to null afterwards makes a repeated stopListening return early.
        channel!!.setMethodCallHandler(null)
        channel = null
    }

}
