// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, MethodCall), which Maven Central does not
// serve. It holds only the members this SDK reads: the public final fields method and arguments.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
