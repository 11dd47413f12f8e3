/*
 * Maps names to getter callbacks in a concurrent map; each read calls the getter with the caller's
 * arguments, so the value is computed fresh every time.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Named native values that the Dart side reads through var_get or a {"_type":"variable"} argument.
 */
public class NativeVariableManager {
    public interface VarGetter {
        Object get(Object[] args);
    }

    private final ConcurrentHashMap<String, VarGetter> getters = new ConcurrentHashMap<>();

    public void registerVar(String name, VarGetter getter) {
        getters.put(name, getter);
    }

    public Object getVar(String name, Object[] args) {
        VarGetter getter = name == null ? null : getters.get(name);
        // An unknown or null name gives null, the same as a getter that returns null.
        return getter == null ? null : getter.get(args);
    }

    public void getVar(String name, Object[] args, AsyncHelper.CallApiResultHandler<Object> handler) {
        try {
            // A getter's exception reaches the handler as the error with a null value instead of
            // propagating.
            handler.onResult(null, getVar(name, args));
        } catch (Exception e) {
            handler.onResult(e, null);
        }
    }
}
