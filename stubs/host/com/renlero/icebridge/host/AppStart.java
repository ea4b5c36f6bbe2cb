package com.renlero.icebridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.renlero.icebridge.activities.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Starts IceBridge on its host here, Robolectric, on the stand-in device, as a tap on its icon
 * would, and prints what each screen shows. -Dstart=NAME starts the activity NAME instead, and
 * -Dstart=https://... opens that link with ACTION_VIEW. The device keeps the app's preferences
 * and LitePal database between starts in $ICEBRIDGE_DEVICE_DIR. -Dtap=TEXT,... taps, in turn,
 * the first thing showing each TEXT or having it as content description (the dialog showing
 * first), as a finger would, and follows what that starts; LABEL=TEXT types TEXT into the text
 * field showing LABEL. A screen still showing after its taps is printed again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String[] KEPT_PREFERENCES = {"app_data", "settings", "preferences"};
    /** LitePal's database file (its dbname in assets/litepal.xml). */
    private static final String DATABASE = "litepal.db";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInDevice.install();
        File data = new File(System.getenv().getOrDefault("ICEBRIDGE_DEVICE_DIR", "target/device"));
        restore(app, data);
        String start = System.getProperty("start", "");
        java.util.Deque<String> taps = new java.util.ArrayDeque<>(
                java.util.Arrays.asList(System.getProperty("tap", "").split(",")));
        taps.remove("");
        Intent intent;
        if (start.startsWith("http")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(start)).setClass(app, BridgeActivity.class);
        } else if (start.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setClassName(app, "com.renlero.icebridge.activities." + start);
        }
        for (int screens = 0; intent != null && screens < 5; screens++) {
            ComponentName component = intent.getComponent();
            Activity activity = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            String name = component.getShortClassName();
            print(activity, "== " + name);
            boolean tapped = false;
            // Taps go on while this screen stays in front: a tap that starts another screen passes
            // the rest on to it.
            while (!taps.isEmpty() && !activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() == null) {
                String tap = taps.poll();
                boolean found = ScreenText.tap(ScreenText.front(activity), tap)
                        || ScreenText.tap(activity.getWindow().getDecorView(), tap);
                System.out.println("  [tap] " + tap + (found ? "" : ": not found"));
                settle();
                tapped |= found;
            }
            if (tapped && !activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() == null) {
                print(activity, "== " + name + " (after the taps)");
            }
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-> started outside the app: " + intent);
                intent = null;
            } else if (intent != null && !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("-> started " + intent.getComponent().flattenToShortString() + " " + intent.getDataString());
                intent = null;
            }
        }
        for (String tap : taps) System.out.println("  [tap] " + tap + ": not found");
        save(app, data);
    }

    private static void print(Activity activity, String title) {
        System.out.println(title + (activity.isFinishing() ? " (finished)" : ""));
        for (String text : ScreenText.of(activity)) System.out.println("  " + text);
        for (String text : ScreenText.ofDialog()) System.out.println("  [dialog] " + text);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    /** Runs the main looper until the app's background work has posted its results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until done holds (at most 60 times); an AssertionError if it never does. */
    public static void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            settle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** FileProvider caches its roots statically, and each test has another cache folder. */
    public static void clearFileProviderCache() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static void restore(Context context, File dir) throws IOException {
        File database = new File(dir, DATABASE);
        if (database.exists()) {
            context.getDatabasePath(DATABASE).getParentFile().mkdirs();
            Files.copy(database.toPath(), context.getDatabasePath(DATABASE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (String name : KEPT_PREFERENCES) {
            File file = new File(dir, name + ".properties");
            if (!file.exists()) continue;
            Properties values = new Properties();
            try (FileReader reader = new FileReader(file)) {
                values.load(reader);
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            for (String key : values.stringPropertyNames()) {
                String value = values.getProperty(key);
                String raw = value.substring(2);
                if (value.startsWith("b:")) editor.putBoolean(key, Boolean.parseBoolean(raw));
                else if (value.startsWith("i:")) editor.putInt(key, Integer.parseInt(raw));
                else if (value.startsWith("l:")) editor.putLong(key, Long.parseLong(raw));
                else editor.putString(key, raw);
            }
            editor.commit();
        }
    }

    private static void save(Context context, File dir) throws IOException {
        dir.mkdirs();
        // Closed first, so that all it holds is in the file.
        LitePal.getDatabase().close();
        Files.copy(context.getDatabasePath(DATABASE).toPath(), new File(dir, DATABASE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (String name : KEPT_PREFERENCES) {
            Properties values = new Properties();
            for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                Object value = entry.getValue();
                String type = value instanceof Boolean ? "b:" : value instanceof Integer ? "i:"
                        : value instanceof Long ? "l:" : "s:";
                if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof String) {
                    values.setProperty(entry.getKey(), type + value);
                }
            }
            try (FileWriter writer = new FileWriter(new File(dir, name + ".properties"))) {
                values.store(writer, null);
            }
        }
    }
}
