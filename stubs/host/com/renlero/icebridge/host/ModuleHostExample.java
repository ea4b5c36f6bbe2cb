// Stand-in for the module's host, LSPosed (not rebuilt here): it loads IceBridgeModule as
// system_server would, under Robolectric, drives its three callbacks and fires the hooks it
// installed. Not a test (its name does not end in Test; IceBridgeModuleTest drives its public
// helpers); run it with
//   mvn -B -q test -Dtest=ModuleHostExample -Dsurefire.failIfNoSpecifiedTests=false -Dlink=https://shop.example.com/item/1
// Inputs (system properties): link, the link to open (default https://shop.example.com/item/42);
// switches, "on" (default) or "off" for the bridge, auto-open, native-capture and clipboard
// switches. The rules send shop.example.com to a frozen app and video.example.com to one that is
// not frozen.
package com.renlero.icebridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.renlero.icebridge.BuildConfig;
import com.renlero.icebridge.automation.RuleConfigRepository;
import com.renlero.icebridge.databases.AppConfig;
import com.renlero.icebridge.utils.Util;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ModuleHostExample {
    private static final String[] SWITCHES = {
            "xhs_resolve_recovery", "auto_open_links", "native_link_capture", "clipboard_auto_open"};

    @Test
    public void run() throws Throwable {
        String link = System.getProperty("link", "https://shop.example.com/item/42");
        ClassLoader systemServer = loadModule(!"off".equals(System.getProperty("switches")));

        Intent linkIntent = weChatLink(link);
        Intent started = intercept(systemServer, linkIntent);
        System.out.println("interceptor: " + (started == linkIntent ? "unchanged " : "") + describe(started));
        Intent browserStart = browserLink(link);
        started = intercept(systemServer, browserStart);
        System.out.println("interceptor, browser start: " + (started == browserStart ? "unchanged " : "")
                + describe(started));

        System.out.println("clipboard hook started: " + describe(copy(systemServer, link)));

        System.out.println("Util.isXposedActive(): " + isXposedActive());
    }

    /**
     * Installs the device, stores the switches and rules, and loads the module as system_server
     * would, running its three callbacks. Returns system_server's class loader.
     */
    public static ClassLoader loadModule(boolean on) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInDevice.install();
        // The user's settings, stored where the settings screen stores them.
        for (String key : SWITCHES) {
            app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean(key, on).commit();
            new AppConfig(key, on ? "1" : "0").saveOrUpdate("key = ?", key);
        }
        Map<String, String> rules = new LinkedHashMap<>();
        rules.put(StandInDevice.SHOP, "shop.example.com");
        rules.put(StandInDevice.VIDEO, "video.example.com");
        RuleConfigRepository.save(app, rules);
        // The module's provider call comes from system_server's uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        ClassLoader appLoader = ModuleHostExample.class.getClassLoader();
        // The module class is named where LSPosed looks for it, META-INF/xposed/java_init.list.
        String entry;
        try (java.util.Scanner list = new java.util.Scanner(
                appLoader.getResourceAsStream("META-INF/xposed/java_init.list"), "UTF-8")) {
            entry = list.nextLine().trim();
        }
        XposedModule module = (XposedModule) Class.forName(entry, true, appLoader)
                .getDeclaredConstructor().newInstance();
        ClassLoader systemServer = new SystemServerLoader(appLoader);
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            @Override
            public boolean isSystemServer() {
                return true;
            }

            @Override
            public String getProcessName() {
                return "system_server";
            }
        });
        module.onSystemServerStarting(() -> systemServer);
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return BuildConfig.APPLICATION_ID;
            }

            @Override
            public ClassLoader getClassLoader() {
                return appLoader;
            }
        });
        // The module loads its settings 2 s after start, on its worker thread.
        idleFor(Duration.ofSeconds(3));
        return systemServer;
    }

    /** The link as the system sees it when WeChat's in-app browser opens it. */
    public static Intent weChatLink(String link) {
        return new Intent(Intent.ACTION_VIEW)
                .setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.webview.ui.tools.MMWebViewUI"))
                .putExtra("rawUrl", link);
    }

    /** The link as a browser starts it: an implicit VIEW, BROWSABLE, no component. */
    public static Intent browserLink(String link) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Fires the hooked ActivityStartInterceptor.intercept; returns the intent the start goes on with. */
    public static Intent intercept(ClassLoader systemServer, Intent intent) throws Throwable {
        Class<?> interceptorClass = systemServer.loadClass("com.android.server.wm.ActivityStartInterceptor");
        Object interceptor = interceptorClass.getDeclaredConstructor().newInstance();
        XposedModule.fire(hooked(interceptorClass, "intercept"), interceptor,
                intent, new ResolveInfo(), new ActivityInfo(), null, 0, 10100);
        return (Intent) interceptorClass.getField("mIntent").get(interceptor);
    }

    /** Fires the hooked ClipboardService.setPrimaryClip with the link; returns the activity started, or null. */
    public static Intent copy(ClassLoader systemServer, String link) throws Throwable {
        Class<?> clipboardClass = systemServer.loadClass("com.android.server.clipboard.ClipboardService");
        XposedModule.fire(hooked(clipboardClass, "setPrimaryClip"), clipboardClass.getDeclaredConstructor().newInstance(),
                ClipData.newPlainText("link", link), "com.tencent.mm", 0);
        idleFor(Duration.ZERO);
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Calls Util.isXposedActive() through the hooks installed on it. */
    public static Object isXposedActive() throws Throwable {
        return XposedModule.fire(Util.class.getDeclaredMethod("isXposedActive"), null);
    }

    /**
     * system_server's classes: of com.android.server only the two stand-ins in stubs/host, read from
     * the host's class path; everything else comes from the app's (Robolectric's) loader.
     */
    public static final class SystemServerLoader extends ClassLoader {
        private static final List<String> CLASSES = Arrays.asList(
                "com.android.server.wm.ActivityStartInterceptor", "com.android.server.clipboard.ClipboardService");

        public SystemServerLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("com.android.server.")) return super.loadClass(name, resolve);
            if (!CLASSES.contains(name)) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }

    private static Method hooked(Class<?> owner, String name) {
        for (Method method : XposedModule.hookedMethods()) {
            if (method.getDeclaringClass() == owner && method.getName().equals(name)) return method;
        }
        throw new IllegalStateException("not hooked: " + name);
    }

    private static void idleFor(Duration time) {
        ShadowSystemClock.advanceBy(time);
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    private static String describe(Intent intent) {
        if (intent == null) return "nothing";
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            text.append("\n    ").append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }
}
