/*
 * Backs a dynamic proxy of proxyInterface by routing each call by method name. equals, hashCode
 * and toString are answered locally. A void method whose name starts with "on" is sent as an event
 * through the MessageSender, but only if it is in the listen list. On API 26 and up, default
 * interface methods run their own body. Every other call goes to an instance built with
 * proxyInterface's no-arg constructor, and a zero or null value is returned when that instance is
 * missing or the call fails.
 */
package com.volcengine.VolcApiEngine.events;

import android.os.Build;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProxyInvocationHandlerImpl implements InvocationHandler {
    private static final VolcLogger logger = VolcLogger.getInstance();
    private final MessageSender msgClient;
    private final Class<?> proxyInterface;
    private Object instance;
    private final String instanceId;
    private final List<String> listenEvents;

    public ProxyInvocationHandlerImpl(MessageSender msgClient, Class<?> proxyInterface, String instanceId, Object[] args) {
        logger.debug("[ProxyInvocationHandler] Initializing with interface: %s, instanceId: %s",
            proxyInterface.getName(), instanceId);
            
        this.msgClient = msgClient;
        this.proxyInterface = proxyInterface;
        try {
            // Needs a concrete class with an accessible no-arg constructor. Otherwise the error is
            // logged, instance stays null and later calls fall through to default values.
            instance = proxyInterface.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            logger.error("[ProxyInvocationHandler] Failed to create instance: %s", e.getMessage());
            e.printStackTrace();
        }
        this.instanceId = instanceId;
        // args[0] must be an ArrayList, and copying into String[] throws ArrayStoreException if
        // any element is not a String.
        String[] events = Arrays.copyOf(((ArrayList) args[0]).toArray(), ((ArrayList) args[0]).toArray().length, String[].class);
        this.listenEvents = Arrays.asList(events);
        logger.debug("[ProxyInvocationHandler] Registered events: %s", Arrays.toString(events));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();

        // The proxy passes null args for methods with no parameters, and an empty array keeps the
        // logging and reflective calls below uniform.
        if (args == null) {
            args = new Object[0];
        }

        if (name.equals("hashCode")) {
            logger.debug("[ProxyInvocationHandler] Handling hashCode");
            // The proxy's identity hash, which stays the same on every call, as equals goes by identity.
            return System.identityHashCode(proxy);
        }

        if (name.equals("equals")) {
            logger.debug("[ProxyInvocationHandler] Handling equals");
            // Equality is by reference, so a proxy equals only itself.
            return proxy == args[0];
        }

        if (name.equals("toString")) {
            logger.debug("[ProxyInvocationHandler] Handling toString");
            return proxyInterface.getName();
        }

        // This test comes before the default-method branch, so any void "on..." method, even a
        // default one, never runs a body: it is only sent as an event or ignored.
        if (name.startsWith("on") && method.getReturnType() == void.class) {
            if (listenEvents.contains(name)) {
                logger.debug("[ProxyInvocationHandler] Sending event: %s with args: %s", name, Arrays.toString(args));
                msgClient.sendEvent(instanceId, name, args);
            }
            return null;
        }

        // isDefault and MethodHandles need API 26 (O). Below that, default methods take the
        // instance path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && method.isDefault()) {
            logger.debug("[ProxyInvocationHandler] Handling default method: %s", name);
            try {
                // findSpecial targets the interface's own body and binds it to the proxy, so the
                // call does not go back through the proxy and loop into invoke.
                return MethodHandles.lookup()
                        .findSpecial(proxyInterface, name, MethodType.methodType(method.getReturnType(), method.getParameterTypes()), proxyInterface)
                        .bindTo(proxy)
                        .invokeWithArguments(args);
            } catch (Throwable e) {
                logger.error("[ProxyInvocationHandler] Failed to invoke default method: %s", e.getMessage());
                throw e;
            }
        }

        if (instance != null) {
            try {
                return method.invoke(instance, args);
            } catch (Exception e) {
                // The failure is only logged, and the call falls through to the default return
                // value.
                logger.error("[ProxyInvocationHandler] Failed to invoke instance method: %s", e.getMessage());
            }
        }

        // A primitive return type gets its zero value (0, 0L, false...); every other type gets null.
        if (method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
            // void is excluded because void.class also reports isPrimitive. A fresh one-element
            // array of the type holds its zero value, which Array.get returns boxed, e.g. Integer
            // 0 for int.
            logger.debug("[ProxyInvocationHandler] Returning default value for method: %s", name);
            return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
        }

        logger.debug("[ProxyInvocationHandler] Returning null for method: %s", name);
        return null;
    }
}
