// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, ActivityPluginBinding), which Maven
// Central does not serve. It holds only the member this SDK calls; a test or the example implements it
// (e.g. with a lambda) to hand the plugin an Activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
