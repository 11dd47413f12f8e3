// Stands in for the Flutter engine's BinaryMessenger: carries encoded messages on named channels
// between the Android side and the Dart app. The in-process implementation is
// io.flutter.embedding.engine.dart.DartMessenger.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    default void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** Sends a message; callback (may be null) gets the reply, or null when nobody handles it. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets (or, with null, removes) the handler of messages arriving on a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
