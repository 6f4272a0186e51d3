/*
 * Each lookup first calls exempt, which lifts the platform's hidden-API checks at most once per
 * process on API 28 and later. It then searches the target's class, and for fields and methods
 * also its superclasses, and returns the member already made accessible. A failed search ends in a
 * NoSuchFieldException or NoSuchMethodException naming the member and the class.
 */
package com.melsadex.join.homed.stb.util;

import android.os.Build;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Reflection that reaches hidden framework members too: the hidden-API checks are lifted once,
 * members are looked up through the class hierarchy of the target (a Class or an instance) and
 * made accessible.
 */
public class HiddenApiReflection {
    private static boolean sExempted;

    static synchronized void exempt() {
        // The call is made only from API 28 on, and any failure in it is swallowed.
        if (!sExempted && Build.VERSION.SDK_INT >= 28) {
            try {
                HiddenApiBypass.addHiddenApiExemptions("");
            } catch (Throwable ignored) {
            }
        }
        // The flag is set even when the call failed or was skipped, so the attempt is made only
        // once.
        sExempted = true;
    }

    /**
     * A Class target is searched itself and any other object by its runtime class; a null target
     * throws NullPointerException.
     */
    static Class<?> classOf(Object target) {
        return target instanceof Class ? (Class<?>) target : target.getClass();
    }

    public static Field findField(Object target, String name) throws NoSuchFieldException {
        exempt();
        // getDeclaredField sees only a class's own fields, so the walk climbs the superclasses; a
        // field in a subclass wins over one of the same name higher up.
        for (Class<?> c = classOf(target); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name + " in " + classOf(target));
    }

    public static Method findMethod(Object target, String name, Class<?>... params) throws NoSuchMethodException {
        exempt();
        for (Class<?> c = classOf(target); c != null; c = c.getSuperclass()) {
            try {
                // Parameter types must match exactly, and the nearest class that declares the
                // signature wins.
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name + Arrays.toString(params) + " in " + classOf(target));
    }

    public static Constructor<?> findConstructor(Object target, Class<?>... params) throws NoSuchMethodException {
        exempt();
        // Constructors are not inherited, so only the target's own class is searched.
        Constructor<?> c = classOf(target).getDeclaredConstructor(params);
        c.setAccessible(true);
        return c;
    }
}
