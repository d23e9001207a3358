/*
 * Ties the Flutter engine and Android activity lifecycles to one MinevelFlutter instance. On
 * engine attach it builds that instance from the application context, along with a
 * MethodCallHandlerImpl that starts receiving channel calls. On engine detach it stops listening
 * and drops both. Activity callbacks pass the current activity, or null, to MinevelFlutter, and
 * config-change callbacks reuse the same paths. QG.initializeInApp runs only on the first activity
 * attach.
 */
package com.minevel.minevel_flutter

import android.app.Application
import android.content.Context
import com.syleza.sdk.QG
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class MinevelFlutterPlugin: FlutterPlugin, ActivityAware {

    private var methodCallHandler: MethodCallHandlerImpl? = null
    private var minevelFlutter: MinevelFlutter? = null

    /**
     * is InApp initialized? the variable is used to detect reattachedToActivity of ActivityAware
     */
    private var inAppInitialized = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val applicationContext = flutterPluginBinding.applicationContext
        val minevel = MinevelFlutter(applicationContext)
        minevelFlutter = minevel
        // The handler shares this MinevelFlutter instance, so activity changes made here are seen
        // by channel calls.
        methodCallHandler = MethodCallHandlerImpl(minevel)
        methodCallHandler?.startListening(flutterPluginBinding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodCallHandler?.stopListening()
        methodCallHandler = null
        minevelFlutter = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The safe call makes this a no-op if the engine was already detached.
        minevelFlutter?.setActivity(binding.activity)
        // The flag is never reset, including on engine detach, so later attaches and config-change
        // reattaches on this plugin object skip the call.
        if (!inAppInitialized) {
            QG.initializeInApp(binding.activity.application)
            inAppInitialized = true
        }
    }

    override fun onDetachedFromActivity() {
        minevelFlutter?.setActivity(null)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A config-change detach is handled like a full detach: MinevelFlutter has no activity
        // until the reattach.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
