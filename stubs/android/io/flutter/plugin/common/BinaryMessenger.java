// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, BinaryMessenger), which Maven Central does
// not serve. This SDK only passes it on to MethodChannel, so it has no members here; the stand-in
// LocalBinaryMessenger is the implementation that MethodChannels register their handlers with.
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
