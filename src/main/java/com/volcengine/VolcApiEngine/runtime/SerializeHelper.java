package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class SerializeHelper {
    /**
     * An enum-like class is not an enum, has no public constructor, and offers its values as
     * public static fields of its own type.
     */
    public boolean isEnumLikeClass(Class<?> clazz) {
        if (clazz.isEnum() || clazz.getConstructors().length > 0) return false;
        for (Field f : clazz.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == clazz) return true;
        }
        return false;
    }
}
