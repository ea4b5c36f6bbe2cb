// Stand-in for libxposed's io.github.libxposed.api.XposedModule, the base class of a module. Log
// lines go to System.out. Each installed hook is kept in a static registry (method -> hookers), so
// a host stand-in can fire it with fire(); proceed then invokes the real method reflectively.
package io.github.libxposed.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private static final Map<Method, List<Hooker>> HOOKS = new ConcurrentHashMap<>();

    @Override
    public HookBuilder hook(Method method) {
        return new HookBuilder() {
            private String id;

            @Override
            public HookBuilder setId(String id) {
                this.id = id;
                return this;
            }

            @Override
            public HookBuilder setExceptionMode(ExceptionMode mode) {
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                HOOKS.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(hooker);
                System.out.println("[xposed] hooked " + id + ": " + method);
            }
        };
    }

    @Override
    public void log(int priority, String tag, String message) {
        // Priorities are android.util.Log's: 2 VERBOSE .. 7 ASSERT.
        System.out.println("??VDIWEA".charAt(priority & 7) + "/" + tag + ": " + message);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable error) {
        log(priority, tag, message + ": " + error);
    }

    /** The methods that have at least one hook installed. */
    public static List<Method> hookedMethods() {
        return new ArrayList<>(HOOKS.keySet());
    }

    /** Calls a method the way its hooked caller would: through its hookers, then the method. */
    public static Object fire(Method method, Object thisObject, Object... args) throws Throwable {
        List<Hooker> hookers = HOOKS.getOrDefault(method, Collections.emptyList());
        return new HookChain(method, hookers, 0, thisObject, args).run();
    }

    private static final class HookChain implements Chain {
        private final Method method;
        private final List<Hooker> hookers;
        private final int index;
        private final Object thisObject;
        private final Object[] args;
        private boolean proceeded;

        HookChain(Method method, List<Hooker> hookers, int index, Object thisObject, Object[] args) {
            this.method = method;
            this.hookers = hookers;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args;
        }

        Object run() throws Throwable {
            if (index >= hookers.size()) {
                try {
                    method.setAccessible(true);
                    return method.invoke(thisObject, args);
                } catch (InvocationTargetException error) {
                    throw error.getCause();
                }
            }
            try {
                return hookers.get(index).intercept(this);
            } catch (Throwable error) {
                // ExceptionMode.PROTECTIVE: a failing hooker does not stop the original call.
                if (proceeded) throw error;
                System.out.println("[xposed] hooker failed, calling the original: " + error);
                return proceed();
            }
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object proceed() throws Throwable {
            return proceedWith(thisObject, args);
        }

        @Override
        public Object proceedWith(Object thisObject, Object[] args) throws Throwable {
            proceeded = true;
            return new HookChain(method, hookers, index + 1, thisObject, args).run();
        }
    }
}
