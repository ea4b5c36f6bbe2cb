// Stand-in for libxposed's io.github.libxposed.api.XposedInterface (the LSPosed host is not
// rebuilt here): the hook builder, the exception mode, the hooker and the chain it is given, as
// IceBridgeModule calls them.
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {

    HookBuilder hook(Method method);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable error);

    /** PROTECTIVE: a hooker that throws before proceeding is logged and the original call runs. */
    enum ExceptionMode {
        PROTECTIVE
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    /** Runs in place of the hooked method; its result is the call's result. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked method. proceed runs the next hooker, or the method itself. */
    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();

        Object proceed() throws Throwable;

        Object proceedWith(Object thisObject, Object[] args) throws Throwable;
    }
}
