package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

/**
 * MessageSender - Sends events and messages from native to JavaScript layer
 * 
 * This class is responsible for:
 * 1. Packaging events and data from Android native side
 * 2. Serializing data to JSON format
 * 3. Sending events to JavaScript layer through IEventReceiver
 * 
 * Flow:
 * Native data -> encode parameters -> JSON serialization -> pass to IEventReceiver -> send to JS layer
 */
public class MessageSender extends MessageBase {
    private static final VolcLogger logger = VolcLogger.getInstance();

    /**
     * Event receiver for forwarding messages to JavaScript layer
     */
    protected final IEventReceiver receiver;

    protected final BeanFactory beanFactory;

    /**
     * Constructor
     *
     * @param receiver Event receiver for message forwarding
     */
    public MessageSender(IEventReceiver receiver) {
        logger.debug("[MessageSender] Initializing with receiver: %s", receiver);
        this.receiver = receiver;
        // receiver is assigned before the factory is built, so it is already set when BeanFactory
        // receives this; beanFactory itself is still null at that moment.
        this.beanFactory = new BeanFactory(this);
    }

    /**
     * Send event to JavaScript layer
     *
     * @param instanceId Instance ID
     * @param eventName  Event name
     * @param args       Event parameters list
     */
    public void sendEvent(String instanceId, String eventName, Object[] args) {
        // The constructor accepts a null receiver; in that case every event is dropped with an
        // error log instead of throwing.
        if (receiver == null) {
            logger.error("[MessageSender] Cannot send event - receiver is null");
            return;
        }

        // Arguments are encoded with jsonAble set, so objects that pass isJsonAble go out as JSON
        // copies that also carry an _instanceId.
        logger.debug("[MessageSender] Sending event - instanceId: %s, event: %s", instanceId, eventName);

        // Build CallParams
        Spec.CallParams params = Spec.CallParams.EmitEvent(
                instanceId,
                eventName,
                proto.encodeArgs(args, true)
        );

        logger.debug("[MessageSender] Encoded event params: %s", JsonHelper.getJsonString(params));
        send(params);
    }

    /**
     * Send event to JavaScript layer with trace ID
     *
     * @param instanceId Instance ID
     * @param eventName  Event name
     * @param args       Event parameters list
     * @param traceId    Debug trace ID
     */
    public void sendEvent(String instanceId, String eventName, Object[] args, String traceId) {
        if (receiver == null) {
            logger.error("[MessageSender] Cannot send event - receiver is null");
            return;
        }

        logger.debug("[MessageSender] Sending traced event - instanceId: %s, event: %s, traceId: %s", instanceId,
                eventName, traceId);

        // Build CallParams
        Spec.CallParams params = Spec.CallParams.EmitEvent(
                instanceId,
                eventName,
                proto.encodeArgs(args, true),
                traceId,
                true
        );

        logger.info("[MessageSender] Encoded event params: %s", JsonHelper.getJsonString(params));
        send(params);
    }

    /**
     * Send CallParams message to JavaScript layer
     *
     * @param params Call parameters
     */
    private void send(Spec.CallParams params) {
        // Serialization or receiver failures are logged and swallowed, so the caller gets no sign
        // that the event was lost.
        try {
            String jsonString = JsonHelper.getJsonString(params);
            logger.info("[MessageSender] Sending message to receiver - params: %s", jsonString);
            // Every message uses the fixed name "emitEvent"; the JSON payload carries the
            // instance, the event name and the arguments.
            receiver.OnEvent("emitEvent", jsonString);
        } catch (Exception e) {
            logger.error("[MessageSender] Failed to send message: %s", e.getMessage());
        }
    }
}
