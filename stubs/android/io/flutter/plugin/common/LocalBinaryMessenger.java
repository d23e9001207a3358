// Stand-in only (no such class in the Flutter embedding): the engine side of method channels, for tests and
// the example, since no Flutter engine runs here. MethodChannels on this messenger register their handlers
// with it; invokeMethod delivers a call the way the engine's IncomingMethodCallHandler does:
// - the arguments arrive as a java.util.HashMap, as StandardMessageCodec decodes a Dart map;
// - a RuntimeException thrown by the handler is answered with error("error", message, null);
// - a channel without a handler answers notImplemented() (Dart sees MissingPluginException);
// - a second reply to one call throws IllegalStateException("Reply already submitted").
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalBinaryMessenger implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    public void invokeMethod(String channel, String method, Map<String, ?> arguments, MethodChannel.Result result) {
        Object args = arguments != null ? new HashMap<>(arguments) : null;
        MethodChannel.Result reply = new SingleReply(result);
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, args), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
    }

    private static final class SingleReply implements MethodChannel.Result {
        private final MethodChannel.Result result;
        private boolean done;

        SingleReply(MethodChannel.Result result) {
            this.result = result;
        }

        private synchronized void submit() {
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
        }

        @Override
        public void success(Object value) {
            submit();
            result.success(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit();
            result.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            submit();
            result.notImplemented();
        }
    }
}
