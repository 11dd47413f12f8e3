/*
 * Forwards named events to a MessageSender under one instance id, and only for events in the list
 * given at construction. sendEvent sends and returns at once. sendEventSyncWithResult stores a
 * Result handler under a fresh key, sends the event with that key and blocks. onResult, called
 * with the reply, removes that handler, runs it and releases the blocked caller. resultHashMap is
 * the only state the calling threads and the reply side share, and cleanup empties it.
 */
package com.volcengine.VolcApiEngine.events;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class EventEmitterImpl implements BeanFactory.EventEmitter {
    public final String TAG = "EventEmitterImpl";
    private static final VolcLogger logger = VolcLogger.getInstance();
    private final MessageSender client;
    private final String instanceId;
    private final List<String> listenEvents;
    // Written by the calling threads and read by the thread that delivers the replies.
    private final ConcurrentHashMap<String, Result> resultHashMap = new ConcurrentHashMap<>();

    /**
     * The array is wrapped as a fixed-size list view, which both send methods check event names
     * against.
     */
    public EventEmitterImpl(MessageSender client, String instanceId, String[] events) {
        this.client = client;
        this.instanceId = instanceId;
        listenEvents = Arrays.asList(events);
    }

    /**
     * An event missing from the listen list is logged at debug level and dropped, with no error
     * for the caller.
     */
    public void sendEvent(String event, Object... params) {
        if (listenEvents.contains(event)) {
            logger.debug("Sending event: %s with args: %s", event, Arrays.toString(params));
            client.sendEvent(instanceId, event, params);
        } else {
            logger.debug("Event %s is not in listen events list", event);
        }
    }

    // Sends the event and blocks until a result arrives through onResult
    public Object sendEventSyncWithResult(final String event, Object... params) {
        if (!listenEvents.contains(event)) {
            logger.debug("Event %s is not in listen events list", event);
            return null;
        }
        // Whichever of the three handler methods runs counts the latch down once, which releases
        // the await below.
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array lets the anonymous handler hand back a value, since captured locals
        // must be effectively final.
        final Object[] returnObj = new Object[1];
        final String resultKey = Util.uuid();
        Result result = new Result() {
            @Override
            public void success(Object result) {
                logger.info("Event %s completed successfully with result: %s", event, result);
                returnObj[0] = result;
                done.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                logger.error("Event %s failed. Code: %s, Message: %s, Details: %s", 
                    event, errorCode, errorMessage, errorDetails);
                // Only success fills returnObj, so a failed or not-implemented event makes the
                // caller get null.
                done.countDown();
            }

            @Override
            public void notImplemented() {
                logger.warn("Event %s not implemented", event);
                done.countDown();
            }
        };
        // The handler is stored before sending so that even an immediate reply finds it under
        // resultKey.
        resultHashMap.put(resultKey, result);
        client.sendEvent(instanceId, event, params, resultKey);
        try {
            // There is no timeout, so the wait lasts until onResult or cleanup runs this handler.
            done.await();
        } catch (InterruptedException e) {
            logger.error("Event %s interrupted: %s", event, e.getMessage());
            Thread.currentThread().interrupt();
            // Removing the key makes a reply that arrives after the interrupt be ignored by
            // onResult.
            resultHashMap.remove(resultKey);
            return null;
        }
        return returnObj[0];
    }

    @Override
    public void addVar(Object obj) {
        // Hands the object to the client's protocol encoder.
        client.proto.encodeInstance(obj);
    }

    public void onResult(String resultUid, Spec.Return ret) {
        // remove rather than get means each key is answered at most once, and unknown or already
        // answered keys are ignored.
        Result result = resultHashMap.remove(resultUid);
        if (result == null) {
            return;
        }
        switch (ret.status) {
            case "not_implemented":
                result.notImplemented();
                break;
            case "success":
                result.success(ret.msg);
                break;
            case "failed":
                // A failure carries no code or message, and the reply's msg is passed on as the
                // details.
                result.error("", "", ret.msg);
                break;
            default:
                break;
        }
    }

    interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public void cleanup() {
        logger.debug("[EventEmitterImpl] Cleaning up event emitter resources");
        // Handlers still pending are released with an error, so their callers stop waiting and
        // get null; their later replies are ignored by onResult.
        for (Result result : resultHashMap.values()) {
            result.error("", "event emitter cleaned up", null);
        }
        resultHashMap.clear();
    }
}
