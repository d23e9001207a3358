// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, MethodChannel), which Maven Central does
// not serve. It holds only the members this SDK calls. setMethodCallHandler registers the handler (or, with
// null, removes it) on the messenger when that is the stand-in LocalBinaryMessenger, which then delivers
// calls to it as the engine would.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (messenger instanceof LocalBinaryMessenger) {
            ((LocalBinaryMessenger) messenger).setMethodCallHandler(name, handler);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
