// Stand-in for Flutter's engine: it runs no Dart, it only keeps the messenger that the channels
// register on, so that the Dart side's part (the start, the tests) can reach their handlers.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    // The engine serves as its own Dart executor.
    public FlutterEngine getDartExecutor() {
        return this;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
