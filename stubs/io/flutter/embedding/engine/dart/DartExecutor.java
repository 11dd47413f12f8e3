// Stands in for the Flutter engine's DartExecutor: gives the messenger that links native code with
// the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final DartMessenger messenger = new DartMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    /** The messenger's Dart end, used in the Dart app's place. */
    public DartSide getDartSide() {
        return messenger.getDartSide();
    }
}
