// Stands in for the Dart app at the far end of the Flutter engine's messenger: runs and tests use
// it in the Dart app's place. It is a BinaryMessenger itself (channels built on it act as the Dart
// app's channels) and adds plain helpers: call a native channel and get the reply, answer what
// native sends, and the record of every message that arrived from native. Delivery is synchronous
// on the sending thread (see DartMessenger). Values use StandardMessageCodec; a value of a
// generated bridge's own type (type byte 128 and up) arrives as the list of its fields, and one is
// sent as a Typed.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public final class DartSide implements BinaryMessenger {
    private static final long REPLY_TIMEOUT_SECONDS = 5;
    private final DartMessenger nativeEnd;
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Function<Object, Object>>> methodHandlers = new ConcurrentHashMap<>();
    private final List<Arrival> arrivals = new ArrayList<>();
    private final StandardMessageCodec codec = new DartCodec();

    DartSide(DartMessenger nativeEnd) {
        this.nativeEnd = nativeEnd;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        nativeEnd.deliver(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A message from native: recorded, then handed to this side's handler of the channel. */
    void deliver(String channel, ByteBuffer message, BinaryReply callback) {
        synchronized (arrivals) {
            arrivals.add(new Arrival(channel, codec.decodeMessage(message)));
        }
        DartMessenger.dispatch(handlers.get(channel), channel, message, callback);
    }

    /**
     * Sends a message to a native channel and answers the decoded reply (null when native does not
     * handle it), waiting up to 5 s for a reply that comes later or from another thread.
     */
    public Object send(String channel, Object message) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> answer = new AtomicReference<>();
        send(channel, codec.encodeMessage(message), reply -> {
            answer.set(codec.decodeMessage(reply));
            done.countDown();
        });
        try {
            if (!done.await(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IllegalStateException("No reply on channel " + channel);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return answer.get();
    }

    /**
     * Calls a method on a native method channel; answers the reply envelope as MethodChannel sends
     * it: [result], [code, message, details], or null when the method is not implemented.
     */
    public List<?> invoke(String channel, String method, Object arguments) {
        return (List<?>) send(channel, Arrays.asList(method, arguments));
    }

    /** Answers each message native sends on the channel with what handler returns for it. */
    public void onMessage(String channel, Function<Object, Object> handler) {
        setMessageHandler(channel, (message, reply) ->
                reply.reply(codec.encodeMessage(handler.apply(codec.decodeMessage(message)))));
    }

    /**
     * Answers native's calls of one method on a method channel with handler's result for the
     * arguments (an exception answers an error); methods without a handler are not implemented.
     */
    public void onMethod(String channel, String method, Function<Object, Object> handler) {
        methodHandlers.computeIfAbsent(channel, name -> {
            Map<String, Function<Object, Object>> methods = new ConcurrentHashMap<>();
            setMessageHandler(name, (message, reply) -> {
                List<?> call = (List<?>) codec.decodeMessage(message);
                Function<Object, Object> target = methods.get((String) call.get(0));
                if (target == null) {
                    reply.reply(null);
                    return;
                }
                List<Object> envelope;
                try {
                    envelope = Arrays.asList(target.apply(call.get(1)));
                } catch (RuntimeException e) {
                    envelope = Arrays.asList("error", e.getMessage(), null);
                }
                reply.reply(codec.encodeMessage(envelope));
            });
            return methods;
        }).put(method, handler);
    }

    /** Every message that arrived from native, oldest first. */
    private List<Arrival> received() {
        synchronized (arrivals) {
            return new ArrayList<>(arrivals);
        }
    }

    /** The decoded messages that arrived on one channel, oldest first. */
    public List<Object> received(String channel) {
        List<Object> messages = new ArrayList<>();
        for (Arrival arrival : received()) {
            if (arrival.channel.equals(channel)) {
                messages.add(arrival.message);
            }
        }
        return messages;
    }

    /** The arguments of native's calls of one method on a method channel, oldest first. */
    public List<Object> calls(String channel, String method) {
        List<Object> arguments = new ArrayList<>();
        for (Object message : received(channel)) {
            List<?> call = (List<?>) message;
            if (method.equals(call.get(0))) {
                arguments.add(call.get(1));
            }
        }
        return arguments;
    }

    public static final class Arrival {
        public final String channel;
        public final Object message;

        Arrival(String channel, Object message) {
            this.channel = channel;
            this.message = message;
        }
    }

    /** A value of a generated bridge's own type, sent as its type byte and its list of fields. */
    public static final class Typed {
        public final int type;
        public final List<?> fields;

        public Typed(int type, List<?> fields) {
            this.type = type;
            this.fields = fields;
        }
    }

    private static final class DartCodec extends StandardMessageCodec {
        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value instanceof Typed) {
                stream.write(((Typed) value).type);
                writeValue(stream, ((Typed) value).fields);
            } else {
                super.writeValue(stream, value);
            }
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            return (type & 0xff) >= 128 ? readValue(buffer) : super.readValueOfType(type, buffer);
        }
    }
}
