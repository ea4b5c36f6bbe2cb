/*
 * Reads and changes one user's enabled setting and hidden flag for a package through the platform
 * package manager, reached only by reflection. create() finds a package manager object by one of
 * three routes, looks up each needed method once and records in a capability string which ones
 * were found. A missing method stays null and turns off only the features that need it. read()
 * gathers the enabled setting, suspension and hidden flag into a State snapshot.
 * enableDisabledPackage() calls whichever setters exist under this process's binder identity, then
 * calls read() to confirm the package can launch, and reports failures as short reason strings
 * rather than throwing.
 */
package com.renlero.icebridge.android16;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Optional Android 16 package-state capability.
 *
 * <p>This probe starts from ActivityThread.getPackageManager(), then tries
 * AppGlobals.getPackageManager(), and finally falls back to ServiceManager's
 * package binder through IPackageManager.Stub. It avoids a hard framework stub
 * dependency by going through reflection.</p>
 */
public final class SystemServerPackageStateProbe {
    /**
     * Immutable snapshot built by read(). Each Known flag separates a real false from a value that
     * could not be read: when a getter is missing, the paired boolean stays false and its Known
     * flag is false too. enabledSetting is -1 when no reading was made.
     */
    public static final class State {
        public final int enabledSetting;
        public final boolean hidden;
        public final boolean hiddenKnown;
        public final boolean suspended;
        public final boolean suspendedKnown;
        public final String error;

        State(int enabledSetting, boolean hidden, boolean hiddenKnown,
              boolean suspended, boolean suspendedKnown, String error) {
            this.enabledSetting = enabledSetting;
            this.hidden = hidden;
            this.hiddenKnown = hiddenKnown;
            this.suspended = suspended;
            this.suspendedKnown = suspendedKnown;
            this.error = error;
        }

        /**
         * Has the same shape as a failed read but a fixed error text, so isAvailable() returns
         * false.
         */
        static State unavailable() {
            return new State(-1, false, false, false, false, "capability-unavailable");
        }

        public boolean isAvailable() {
            return error == null;
        }

        /**
         * Only the default and enabled states count as launchable, so every other value, including
         * the -1 of a failed read, is not. A hidden flag that could not be read counts as not
         * hidden.
         */
        public boolean isLaunchable() {
            // Suspension plays no part in this result.
            return !hidden && (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        }
    }

    /**
     * Resolved once, when the class loads. If the field cannot be reached this is null, and read()
     * then leaves hiddenKnown false for every package.
     */
    private static final Field APPLICATION_PRIVATE_FLAGS = findApplicationPrivateFlags();

    private final Object packageManager;
    private final Method getApplicationEnabledSetting;
    private final Method getApplicationInfo;
    private final Method isPackageSuspended;
    private final Method setApplicationHiddenSettingAsUser;
    private final Method setApplicationEnabledSetting;
    /**
     * Diagnostic text from create(), such as "package-binder=ready;proxy=...;enabled=true;..." or
     * an unavailable reason like "package-proxy=missing".
     */
    private final String capability;

    private SystemServerPackageStateProbe(Object packageManager,
                                         Method getApplicationEnabledSetting,
                                         Method setApplicationEnabledSetting,
                                         Method getApplicationInfo,
                                         Method setApplicationHiddenSettingAsUser,
                                         Method isPackageSuspended,
                                         String capability) {
        this.packageManager = packageManager;
        this.getApplicationEnabledSetting = getApplicationEnabledSetting;
        this.setApplicationEnabledSetting = setApplicationEnabledSetting;
        this.getApplicationInfo = getApplicationInfo;
        this.setApplicationHiddenSettingAsUser = setApplicationHiddenSettingAsUser;
        this.isPackageSuspended = isPackageSuspended;
        this.capability = capability;
    }

    /**
     * Never throws. Any failure, including a missing proxy, yields an instance whose
     * packageManager is null, so isReady() is false and read() returns State.unavailable().
     * Methods are looked up on the proxy's runtime class, and each lookup fails to null on its own
     * without affecting the others.
     */
    public static SystemServerPackageStateProbe create() {
        try {
            Object packageManager = findPackageManagerProxy();
            if (packageManager == null) return unavailable("package-proxy=missing");
            Method enabled = find(packageManager.getClass(), "getApplicationEnabledSetting", String.class, int.class);
            Method setEnabled = find(packageManager.getClass(), "setApplicationEnabledSetting", String.class, int.class, int.class, int.class, String.class);
            // Current platforms take the flags as a long; older ones as an int.
            Method info = find(packageManager.getClass(), "getApplicationInfo", String.class, long.class, int.class);
            if (info == null) info = find(packageManager.getClass(), "getApplicationInfo", String.class, int.class, int.class);
            Method setHidden = find(packageManager.getClass(), "setApplicationHiddenSettingAsUser", String.class, boolean.class, int.class, int.class, String.class);
            // The per-user name is tried before the other one; both take (String, int).
            Method suspended = findFirst(packageManager.getClass(), String.class, int.class,
                "isPackageSuspendedForUser", "isPackageSuspended");
            // The hidden entry reports the getter that reads the flag, not the setter. The
            // unsuspend entry only records whether any method with that name exists, and nothing
            // here calls it.
            String cap = "package-binder=ready;proxy=" + packageManager.getClass().getName()
                + ";enabled=" + (enabled != null)
                + ";suspended=" + (suspended != null)
                  + ";setEnabled=" + (setEnabled != null)
                + ";hidden=" + (info != null)
                + ";setHidden=" + (setHidden != null)
                + ";unsuspend=" + hasMethod(packageManager.getClass(), "setPackagesSuspendedAsUser");
            return new SystemServerPackageStateProbe(packageManager, enabled, setEnabled, info, setHidden, suspended, cap);
        } catch (Throwable tr) {
            return unavailable("package-probe-error=" + tr.getClass().getSimpleName());
        }
    }

    public String getCapability() { return capability; }
    /**
     * Only the enabled-setting getter is required, because read() cannot build a State without it.
     * The other getters only leave fields unknown when missing.
     */
    public boolean isReady() { return packageManager != null && getApplicationEnabledSetting != null; }

    /**
     * Whether this process can currently mutate package launchability state.
     *
     * <p>The method remains fail-closed if the installed framework does not
     * expose a callable setter to this process.</p>
     */
    public boolean canEnableDisabledPackage() {
        // Either setter alone is enough, since enableDisabledPackage() calls each one that exists.
        return isReady()
            && (setApplicationEnabledSetting != null || setApplicationHiddenSettingAsUser != null);
    }

    /**
     * Enable the best available Android 16 package launchability state.
     *
     * <p>The enabled setter is tried first; the hidden flag is then cleared
     * when the hidden setter is available. The result is verified by reading
     * the package state back.</p>
     *
     * @return {@code null} after the mutation is observed through an independent
     * getter readback; otherwise a fail-closed reason.
     */
    public String enableDisabledPackage(String packageName, int userId) {
        if (!canEnableDisabledPackage()) return "setter-unavailable";
        // The setters run under this process's identity instead of the caller's. The finally block
        // restores the caller's identity on every path, including the early returns after the
        // readback.
        long token = Binder.clearCallingIdentity();
        try {
            if (setApplicationEnabledSetting != null) {
                // Arguments are the package, the new state ENABLED, flags 0, the user and the
                // calling package "android".
                setApplicationEnabledSetting.invoke(packageManager, packageName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0, userId, "android");
            }
            // Runs even after the enabled setter has succeeded, so a package that is both disabled
            // and hidden gets both changes in one call.
            if (setApplicationHiddenSettingAsUser != null) {
                setApplicationHiddenSettingAsUser.invoke(packageManager, packageName, false,
                    userId, Process.SYSTEM_UID, "android");
            }

            // The setters' return values are ignored, and success is judged only by the state read
            // afterwards.
            State readback = read(packageName, userId);
            if (!readback.isAvailable()) return "readback-" + readback.error;
            // A package still disabled and hidden gives "readback-state-2,hidden"; a launchable
            // package gives null.
            return readback.isLaunchable()
                ? null : "readback-state-" + readback.enabledSetting + (readback.hidden ? ",hidden" : "");
        } catch (Throwable throwable) {
            Throwable cause = throwable;
            // Reflection wraps any exception thrown by the invoked method. Unwrapping it reports
            // the framework's own exception, for example "setter-SecurityException:..." instead of
            // "setter-InvocationTargetException".
            if (cause instanceof InvocationTargetException
                    && ((InvocationTargetException) cause).getCause() != null) {
                cause = ((InvocationTargetException) cause).getCause();
            }
            return "setter-" + cause.getClass().getSimpleName()
                + (cause.getMessage() != null ? ":" + cause.getMessage() : "");
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    public State read(String packageName, int userId) {
        if (packageManager == null || getApplicationEnabledSetting == null) return State.unavailable();
        try {
            // The cast assumes the getter returns an int. A ClassCastException or an invocation
            // error is caught below and reported by its simple class name.
            int enabled = (Integer) getApplicationEnabledSetting.invoke(packageManager, packageName, userId);
            boolean suspended = false;
            boolean suspendedKnown = false;
            if (isPackageSuspended != null) {
                suspended = (Boolean) isPackageSuspended.invoke(packageManager, packageName, userId);
                suspendedKnown = true;
            }
            boolean hidden = false;
            boolean hiddenKnown = false;
            if (getApplicationInfo != null) {
                // MATCH_UNINSTALLED_PACKAGES, or a hidden package gives no info. The int widens
                // for the long overload. A null result leaves hidden unknown instead of failing.
                ApplicationInfo appInfo = (ApplicationInfo) getApplicationInfo.invoke(packageManager, packageName,
                        PackageManager.MATCH_UNINSTALLED_PACKAGES, userId);
                if (appInfo != null && APPLICATION_PRIVATE_FLAGS != null) {
                    int flags = (Integer) APPLICATION_PRIVATE_FLAGS.get(appInfo);
                    hidden = (flags & 0x00000001) != 0; // ApplicationInfo.PRIVATE_FLAG_HIDDEN
                    hiddenKnown = true;
                }
            }
            return new State(enabled, hidden, hiddenKnown, suspended, suspendedKnown, null);
        } catch (Throwable tr) {
            // A failure in any single getter discards the results of all the others. The State
            // carries -1 and the exception's simple name, so isAvailable() is false.
            return new State(-1, false, false, false, false, tr.getClass().getSimpleName());
        }
    }

    /**
     * Returns the first non-null result of three routes. Each route swallows its own exceptions so
     * that the next route is tried. Only the last route can return null, when no binder is found
     * or asInterface gives nothing.
     */
    private static Object findPackageManagerProxy() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method getPackageManager = activityThread.getMethod("getPackageManager");
            Object pm = getPackageManager.invoke(null);
            if (pm != null) return pm;
        } catch (Throwable ignored) { }
        try {
            Class<?> appGlobals = Class.forName("android.app.AppGlobals");
            Method getPackageManager = appGlobals.getMethod("getPackageManager");
            Object pm = getPackageManager.invoke(null);
            if (pm != null) return pm;
        } catch (Throwable ignored) { }
        try {
            Class<?> stub = Class.forName("android.content.pm.IPackageManager$Stub");
            Class<?> iBinder = Class.forName("android.os.IBinder");
            Object binder = findPackageBinder();
            if (binder == null) return null;
            Method asInterface = stub.getMethod("asInterface", iBinder);
            return asInterface.invoke(null, binder);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * getService can return null without throwing. In that case the OrThrow variant is also tried,
     * and if it throws, the method returns null.
     */
    private static Object findPackageBinder() {
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getMethod("getService", String.class);
            Object binder = getService.invoke(null, "package");
            if (binder != null) return binder;
        } catch (Throwable ignored) { }
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getServiceOrThrow = serviceManager.getMethod("getServiceOrThrow", String.class);
            return getServiceOrThrow.invoke(null, "package");
        } catch (Throwable ignored) { }
        return null;
    }

    private static SystemServerPackageStateProbe unavailable(String capability) {
        return new SystemServerPackageStateProbe(null, null, null, null, null, null, capability);
    }

    /**
     * Returns the first name that resolves with the two given parameter types, so the order of the
     * names sets the priority.
     */
    private static Method findFirst(Class<?> type, Class<?> a, Class<?> b, String... names) {
        for (String name : names) {
            Method method = find(type, name, a, b);
            if (method != null) return method;
        }
        return null;
    }

    /**
     * Any failure, whether the method is missing or access is refused, yields null instead of an
     * exception.
     */
    private static Method find(Class<?> type, String name, Class<?>... params) {
        try {
            Method m = type.getMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable ignored) { return null; }
    }

    private static Field findApplicationPrivateFlags() {
        try {
            Field field = ApplicationInfo.class.getDeclaredField("privateFlags");
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Matches by name alone over public methods, including inherited ones, and ignores parameter
     * types.
     */
    private static boolean hasMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (name.equals(method.getName())) return true;
        }
        return false;
    }
}
