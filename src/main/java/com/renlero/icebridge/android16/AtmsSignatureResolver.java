/*
 * Locates private methods of the system server's window-manager classes through a supplied class
 * loader so callers can hook them. Each resolver loads its class by name, picks a method by name
 * and parameter shape, makes it accessible, and wraps it in a ResolvedMethod together with its
 * signature text. Any failure, including a missing class or method, yields null, so callers must
 * check for null before use. The three resolvers share no state and can be called in any order.
 */
package com.renlero.icebridge.android16;

import android.content.Intent;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public final class AtmsSignatureResolver {
    private static final List<String> INTERCEPT_PARAMETERS = Arrays.asList(
            Intent.class.getName(),
            "android.content.pm.ResolveInfo",
            "android.content.pm.ActivityInfo",
            String.class.getName(),
            "com.android.server.wm.Task",
            "com.android.server.wm.TaskFragment",
            "int",
            "int",
            "android.app.ActivityOptions",
            "com.android.server.wm.TaskDisplayArea",
            "boolean"
    );

    private AtmsSignatureResolver() {
    }

    public static ResolvedMethod resolveActivityStartInterceptor(ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.android.server.wm.ActivityStartInterceptor");
            // getDeclaredMethods returns methods in no set order, so when several overloads fit,
            // whichever comes first is used.
            for (Method method : clazz.getDeclaredMethods()) {
                if (!"intercept".equals(method.getName()) || method.getReturnType() != boolean.class) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                // Only the first four parameter types are checked, so any extra trailing
                // parameters are accepted whatever their types.
                if (parameters.length < 4 || parameters[0] != Intent.class
                        || !"android.content.pm.ResolveInfo".equals(parameters[1].getName())
                        || !"android.content.pm.ActivityInfo".equals(parameters[2].getName())
                        || parameters[3] != String.class) {
                    continue;
                }
                method.setAccessible(true);
                return new ResolvedMethod(method, method.toGenericString());
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static ResolvedMethod resolveActivityStarterExecute(ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.android.server.wm.ActivityStarter");
            for (Method method : clazz.getDeclaredMethods()) {
                // Any parameterless execute declared on the class qualifies, whatever its return
                // type.
                if (!"execute".equals(method.getName()) || method.getParameterTypes().length != 0) {
                    continue;
                }
                method.setAccessible(true);
                return new ResolvedMethod(method, method.toGenericString());
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static ResolvedMethod resolveActivityTaskSupervisorResolveIntent(ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.android.server.wm.ActivityTaskSupervisor");
            // Unlike the other two resolvers, this one requires the exact six-parameter signature;
            // any other shape throws NoSuchMethodException and returns null.
            Method method = clazz.getDeclaredMethod(
                    "resolveIntent",
                    Intent.class,
                    String.class,
                    int.class,
                    int.class,
                    int.class,
                    int.class);
            method.setAccessible(true);
            return new ResolvedMethod(method, method.toGenericString());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Pairs the accessible Method with the toGenericString text of its signature, captured at
     * resolve time.
     */
    public static final class ResolvedMethod {
        public final Method method;
        public final String description;

        ResolvedMethod(Method method, String description) {
            this.method = method;
            this.description = description;
        }
    }
}
