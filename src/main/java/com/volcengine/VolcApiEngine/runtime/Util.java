/*
 * Reflection helpers for the runtime: random ids, reducing a generic Type to the class it erases
 * to, and telling scalar value classes apart. The class sets are filled once when the class loads
 * and are only read after that.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Util {
    /**
     * Plain value classes, sent to the Dart side as JSON copies.
     */
    public static final Set<Class<?>> JsonAbleClass =
            new HashSet<>(Arrays.asList(Point.class, PointF.class, Rect.class, RectF.class));

    /**
     * Boxed types plus String and CharSequence; isPrimitiveClass also checks Class.isPrimitive, so
     * int and Integer both count.
     */
    private static final Set<Class<?>> PrimitiveClass = new HashSet<>(Arrays.asList(
            String.class, CharSequence.class, Boolean.class, Byte.class, Character.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class));

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The erased class of a type: a type variable or wildcard gives its first upper bound's.
     */
    public static Class<?> getTypeClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return getTypeClass(((ParameterizedType) type).getRawType());
        // Example: for <T extends Number> the bounds are [Number], giving Number.class; an
        // unbounded T has bound Object.
        if (type instanceof TypeVariable) return getTypeClass(((TypeVariable<?>) type).getBounds()[0]);
        if (type instanceof WildcardType) return getTypeClass(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof GenericArrayType) {
            Class<?> component = getTypeClass(((GenericArrayType) type).getGenericComponentType());
            // Example: List<String>[] reduces its component to List.class, then builds a
            // zero-length array only to get List[].class.
            return component == null ? null : Array.newInstance(component, 0).getClass();
        }
        // Any other Type implementation gives null.
        return null;
    }

    public static boolean isPrimitiveClass(Class<?> clazz) {
        return clazz.isPrimitive() || PrimitiveClass.contains(clazz);
    }
}
