// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, ActivityAware), which Maven Central does
// not serve. It holds only the members this SDK implements.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
