package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.util.Collection;

/**
 * Makes the native implementations of the abstract types that the Dart side may instantiate.
 */
public class BeanFactory {
    private final MessageSender sender;

    public BeanFactory(MessageSender sender) {
        this.sender = sender;
    }

    public boolean contains(Class<?> clazz) {
        return clazz == EventEmitter.class;
    }

    /**
     * args[0], when given, lists the event names that the new emitter forwards.
     */
    public Object createClassImpl(Class<?> clazz, String instanceId, Object[] args) {
        if (clazz != EventEmitter.class) return null;
        String[] events = args.length > 0 && args[0] instanceof Collection
                ? ((Collection<?>) args[0]).toArray(new String[0]) : new String[0];
        return new EventEmitterImpl(sender, instanceId, events);
    }

    public interface EventEmitter {
        void addVar(Object obj);

        void onResult(String resultUid, Spec.Return ret);
    }

    /**
     * A native class that sends events through the EventEmitter held in its public field "ee".
     */
    public interface EventReceiver {
    }
}
