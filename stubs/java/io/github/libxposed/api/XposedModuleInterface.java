// Stand-in for libxposed's io.github.libxposed.api.XposedModuleInterface: the three callbacks a
// module receives from the host and their parameters, as IceBridgeModule uses them.
package io.github.libxposed.api;

public interface XposedModuleInterface {

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }

    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }
}
