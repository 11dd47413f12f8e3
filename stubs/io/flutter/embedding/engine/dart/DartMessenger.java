// Stands in for the Flutter engine's messenger: the native end of an in-process link to the Dart
// side (DartSide, used in the Dart app's place). Delivery is synchronous: a message sent by either
// end runs the other end's channel handler on the sending thread, and a reply, when the handler
// gives one, runs the sender's callback on the thread that replies. A channel without a handler
// gets a null reply at once. Each message may be replied to once.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DartMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final DartSide dartSide = new DartSide(this);

    public DartSide getDartSide() {
        return dartSide;
    }

    /** Names of the channels that native code handles now. */
    public Set<String> getHandledChannels() {
        return new TreeSet<>(handlers.keySet());
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        dartSide.deliver(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Hands a message from the Dart side to the native handler of its channel. */
    void deliver(String channel, ByteBuffer message, BinaryReply callback) {
        dispatch(handlers.get(channel), channel, message, callback);
    }

    static void dispatch(BinaryMessageHandler handler, String channel, ByteBuffer message, BinaryReply callback) {
        AtomicBoolean replied = new AtomicBoolean();
        BinaryReply reply = bytes -> {
            if (replied.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted on channel " + channel);
            }
            if (callback != null) {
                callback.reply(bytes);
            }
        };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
