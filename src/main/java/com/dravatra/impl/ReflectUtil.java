/*
 * Reflection helpers that reach fields and methods whatever their access, searching the class and
 * then each superclass in turn. When isStatic is true, the target is the Class itself and the
 * field is read or set with no instance.
 */
package com.dravatra.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class ReflectUtil {
    private ReflectUtil() {}

    /**
     * The first class in the chain that declares the name wins, so a subclass field hides a
     * superclass field of the same name.
     */
    private static Field field(Object target, String name, boolean isStatic) throws NoSuchFieldException {
        Class<?> type = isStatic ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object getField(Object target, String name, boolean isStatic) throws Throwable {
        return field(target, name, isStatic).get(isStatic ? null : target);
    }

    static void setField(Object target, String name, Object value, boolean isStatic) throws Throwable {
        field(target, name, isStatic).set(isStatic ? null : target, value);
    }

    static Object invoke(Object target, String name, Object[] args) throws Throwable {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Methods match by name and parameter count only. Among overloads with the same
                // count, the first one that getDeclaredMethods returns is called, and that order
                // is unspecified.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    // Any exception thrown by the called method arrives wrapped in an
                    // InvocationTargetException.
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object invokeNoArgs(Object target, String name) throws Throwable {
        return invoke(target, name, new Object[0]);
    }
}
