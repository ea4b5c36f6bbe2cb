/*
 * Runs RootEngine and RootCommandRunner against su, pm and am commands whose effects appear as
 * files under the directory named by ICEBRIDGE_DEVICE_DIR. Each disabled or hidden package has a
 * file under disabled/ or hidden/, and view starts are appended to a started log. Assertions read
 * those files, so a test deletes any file it checks for or leaves behind.
 */
package com.renlero.icebridge.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.renlero.icebridge.R;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.StandInDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The root engine (work mode 1) over the su/pm/am stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RootEngineTest {
    /**
     * If ICEBRIDGE_DEVICE_DIR is unset, getenv returns null and this constructor throws
     * NullPointerException, which fails every test in the class.
     */
    private final File device = new File(System.getenv("ICEBRIDGE_DEVICE_DIR"));

    @Test
    public void reportsWorkingAndFreezesAndThawsWithPm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("work_mode", 1).commit();
        BaseEngine engine = EngineManager.getEngine(app);
        assertTrue(engine instanceof RootEngine);
        List<String> results = new ArrayList<>();
        // Probes `su -c "id -u"` again.
        engine.requestPermission(IceBoxEngineTest.record(results, "root"));
        AppStart.settleUntil(() -> results.size() == 1);
        assertEquals(2, engine.getEngineStatus());
        assertEquals(app.getString(R.string.status_description_root_working), engine.getStatusDescription());

        File disabled = new File(device, "disabled/" + StandInDevice.SHOP);
        File hidden = new File(device, "hidden/" + StandInDevice.SHOP);
        engine.setEnabled(StandInDevice.SHOP, false, IceBoxEngineTest.record(results, "freeze"));
        AppStart.settleUntil(() -> results.size() == 2);
        assertTrue(disabled.exists());
        // The hidden marker is made by hand, so the thaw below passes only if it clears both the
        // disable and the hide.
        hidden.getParentFile().mkdirs();
        hidden.createNewFile();
        engine.setEnabled(StandInDevice.SHOP, true, IceBoxEngineTest.record(results, "thaw"));
        AppStart.settleUntil(() -> results.size() == 3);
        assertFalse(disabled.exists());
        assertFalse(hidden.exists());
        assertEquals(Arrays.asList("root onSuccess", "freeze onSuccess", "thaw onSuccess"), results);
    }

    @Test
    public void runnerRunsOnlyValidatedCommands() throws Exception {
        File evil = new File(device, "disabled/com.example.evil");
        // Deleted first, so the final check proves that none of the commands here disabled it,
        // rather than an earlier run.
        evil.delete();
        Map<String, Boolean> results = new LinkedHashMap<>();
        // Only "com.example" is a valid name: "example" has one segment, "com..x" has an empty
        // one, and the last two add a second command after a semicolon or inside $(...).
        String[] names = {"com.example", "example", "com..x", "com.example.shop;pm disable-user com.example.evil",
                "com.example.$(pm disable-user com.example.evil)"};
        for (String name : names) {
            RootCommandRunner.setPackageEnabled(name, false, result -> results.put(name, result.isSuccessful()));
        }
        Uri link = Uri.parse("https://video.example.com/watch?v=1");
        // Of the view starts, only the https link for user 0 succeeds; a file URI, a URI
        // containing quotes, and users 1000 and -1 are all refused.
        RootCommandRunner.startViewAsUser(link, StandInDevice.VIDEO, 0, r -> results.put("view", r.isSuccessful()));
        RootCommandRunner.startViewAsUser(Uri.parse("file:///sdcard/a.html"), StandInDevice.VIDEO, 0,
                r -> results.put("file uri", r.isSuccessful()));
        RootCommandRunner.startViewAsUser(Uri.parse("https://video.example.com/';pm disable-user com.example.evil;'"),
                StandInDevice.VIDEO, 0, r -> results.put("quoted uri", r.isSuccessful()));
        RootCommandRunner.startViewAsUser(link, StandInDevice.VIDEO, 1000, r -> results.put("user 1000", r.isSuccessful()));
        RootCommandRunner.startViewAsUser(link, StandInDevice.VIDEO, -1, r -> results.put("user -1", r.isSuccessful()));
        // Five package results plus five view results make ten.
        AppStart.settleUntil(() -> results.size() == 10);

        // Once the two expected successes are removed, only refusals are left, so no true value
        // may remain.
        assertEquals(Boolean.TRUE, results.remove("com.example"));
        assertEquals(Boolean.TRUE, results.remove("view"));
        assertFalse(results.containsValue(Boolean.TRUE));
        assertFalse(evil.exists());
        // An accepted start is logged as the package name, a space and the link.
        assertTrue(new String(Files.readAllBytes(new File(device, "started").toPath()), StandardCharsets.UTF_8)
                .contains(StandInDevice.VIDEO + " " + link));
        // This test's own disable of com.example leaves a marker, which is removed so it does not
        // reach later runs that share the directory.
        new File(device, "disabled/com.example").delete();

        // uid=0 counts on any line of the output, but not inside euid=0 or as the prefix of
        // uid=10123, and null output never counts as root.
        assertTrue(RootCommandRunner.containsRootUid("uid=0(root) gid=0(root)"));
        assertTrue(RootCommandRunner.containsRootUid("gid=0\nuid=0"));
        assertFalse(RootCommandRunner.containsRootUid("uid=10123(u0_a123) gid=10123"));
        assertFalse(RootCommandRunner.containsRootUid("euid=0"));
        assertFalse(RootCommandRunner.containsRootUid(null));
    }
}
