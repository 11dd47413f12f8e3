/*
 * Keeps a process-wide registry of reflected methods, grouped by class name and looked up by
 * method name. A class's register must first be created with createClassMethodRegister. Until
 * then, putClassMethod and findClassMethod return null for that class. Each register refuses any
 * method whose reflected name differs from its key.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.HashMap;

public class MethodSignature {
    private static final VolcLogger logger = VolcLogger.getInstance();
    /**
     * Static and a plain HashMap, so it is shared by all callers with no locking.
     */
    public static final HashMap<String, ClassMethodRegister> METHOD_HASH_MAP = new HashMap<>();

    public static ClassMethodRegister createClassMethodRegister(String className) {
        logger.info("Creating new ClassMethodRegister for class: %s", className);
        ClassMethodRegister classMethodRegister = new ClassMethodRegister();
        // Replaces any existing register for the same class name, which drops the methods it held.
        METHOD_HASH_MAP.put(className, classMethodRegister);
        return classMethodRegister;
    }

    public static java.lang.reflect.Method putClassMethod(String className, String methodName, java.lang.reflect.Method method) {
        ClassMethodRegister classMethodRegister = METHOD_HASH_MAP.get(className);
        if (classMethodRegister == null) return null;
        // Returns the method stored before under that name, or null.
        return classMethodRegister.put(methodName, method);
    }

    public static java.lang.reflect.Method findClassMethod(String className, String methodName) {
        ClassMethodRegister classMethodRegister = METHOD_HASH_MAP.get(className);
        if (classMethodRegister == null) return null;
        
        java.lang.reflect.Method method = classMethodRegister.get(methodName);
        if (method == null) {
            logger.warn("Method not found: %s.%s", className, methodName);
        } else {
            logger.debug("Found method: %s.%s", className, methodName);
        }
        return method;
    }


    public static class ClassMethodRegister extends HashMap<String, java.lang.reflect.Method> {
        @Override
        public java.lang.reflect.Method put(String key, java.lang.reflect.Method value) {
            // For example, putting a method named "stop" under the key "start" throws instead of
            // storing it. A null value throws NullPointerException here.
            if (!value.getName().equals(key)) {
                logger.error("Method name mismatch: expected %s but got %s", key, value.getName());
                throw new RuntimeException("method is " + key + " but receive signature with name " + value.getName());
            }
            logger.debug("Registering method: %s", key);
            return super.put(key, value);
        }
    }
}
