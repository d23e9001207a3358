// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, FlutterPlugin), which Maven Central does
// not serve. It holds only the members this SDK calls. No engine runs here: whoever stands in for the engine
// (a test or the example) builds a FlutterPluginBinding from a Context and a BinaryMessenger, e.g. the
// stand-in io.flutter.plugin.common.LocalBinaryMessenger, and attaches the plugin with it.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
