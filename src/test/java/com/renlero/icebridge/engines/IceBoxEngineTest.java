/*
 * Checks how the engine that EngineManager.getEngine builds for work mode 0 reports its status and
 * how it freezes or thaws packages. Device packages come from StandInDevice, permissions from
 * Robolectric's application shadow, and the IceBox STATE provider's reply from OddStateProvider,
 * whose static supplier each case sets and clearAnswer resets. Checks fetch the engine again after
 * every change to packages, permissions or replies, and the callback recorder here is shared with
 * RootEngineTest.
 */
package com.renlero.icebridge.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renlero.icebridge.R;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.IceBoxStandIn;
import com.renlero.icebridge.host.StandInDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IceBox engine as EngineManager builds it for work mode 0. */
@RunWith(RobolectricTestRunner.class)
public class IceBoxEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Test data: the IceBox stand-in's STATE provider giving the answer a case needs. */
    public static class OddStateProvider extends IceBoxStandIn {
        /**
         * Static because Robolectric builds the provider itself from its class in
         * setupContentProvider, so a test can reach it only through a class field; if it is unset,
         * call throws NullPointerException.
         */
        static Supplier<Bundle> answer;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return answer.get();
        }
    }

    @After
    public void clearAnswer() {
        OddStateProvider.answer = null;
    }

    @Test
    public void reportsReadyOnlyOnceTheSdkPermissionIsGranted() {
        StandInDevice.install();
        // Mode 0 in the "settings" preferences is what makes getEngine return an IceBoxEngine.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("work_mode", 0).commit();
        shadowOf(app).denyPermissions("com.mirotra.icebox.SDK");
        BaseEngine engine = EngineManager.getEngine(app);
        assertTrue(engine instanceof IceBoxEngine);
        // A denied SDK permission yields status 1 and the need-permission text.
        assertEquals(1, engine.getEngineStatus());
        assertEquals(app.getString(R.string.status_need_permission), engine.getStatusDescription().toString());

        shadowOf(app).grantPermissions("com.mirotra.icebox.SDK");
        // After the permission is granted and the engine is fetched again, the status is 2 with
        // the IceBox-mode description.
        engine = EngineManager.getEngine(app);
        assertEquals(2, engine.getEngineStatus());
        assertEquals(app.getString(R.string.status_description_icebox_mode), engine.getStatusDescription().toString());
    }

    @Test
    public void thawsThroughIceBoxAndReportsARefusal() throws Exception {
        StandInDevice.install();
        BaseEngine engine = EngineManager.getEngine(app);
        List<String> results = new ArrayList<>();
        engine.setEnabled(StandInDevice.SHOP, true, record(results, "shop"));
        // IceBox answers result=false for a package it cannot change.
        engine.setEnabled("com.example.absent", true, record(results, "absent"));
        // Both callbacks arrive asynchronously; the wait ends at two results, and the list then
        // shows the success came before the refusal.
        AppStart.settleUntil(() -> results.size() >= 2);
        assertEquals(Arrays.asList("shop onSuccess", "absent onFailure"), results);
        assertFalse(StandInDevice.isFrozen(StandInDevice.SHOP));
        assertTrue(StandInDevice.isFrozen(StandInDevice.MALL));
        PackageManager pm = app.getPackageManager();
        int flags = PackageManager.MATCH_DISABLED_COMPONENTS;
        assertTrue(engine.isAppEnabled(pm.getApplicationInfo(StandInDevice.SHOP, flags)));
        assertFalse(engine.isAppEnabled(pm.getApplicationInfo(StandInDevice.MALL, flags)));
    }

    @Test
    public void describesEachWayIceBoxCanFail() {
        // Before any IceBox package is installed, the description is the not-installed text and
        // the status is 0.
        assertEquals(app.getString(R.string.status_icebox_not_installed), describe());
        assertEquals(0, EngineManager.getEngine(app).getEngineStatus());

        // Version code 702 counts as too old, while 703 below passes the version check and leaves
        // the STATE provider's reply to decide.
        StandInDevice.installPackage(StandInDevice.ICEBOX, 702, false);
        assertEquals(app.getString(R.string.status_icebox_old), describe());

        StandInDevice.installPackage(StandInDevice.ICEBOX, 703, false);
        // Registers OddStateProvider under the STATE authority, so the engine's provider calls
        // reach whichever answer is set next.
        Robolectric.setupContentProvider(OddStateProvider.class, "com.mirotra.icebox.STATE");
        OddStateProvider.answer = () -> workMode("MODE_NOT_AVAILABLE");
        assertEquals(app.getString(R.string.status_icebox_not_available), describe());
        assertEquals(0, EngineManager.getEngine(app).getEngineStatus());
        // A mode string the engine does not accept, such as this one, is reported as an invalid
        // response.
        OddStateProvider.answer = () -> workMode("MODE_pm_disable_user");
        assertEquals(app.getString(R.string.status_icebox_invalid_response), describe());
        OddStateProvider.answer = () -> null;
        assertEquals(app.getString(R.string.status_icebox_provider_unavailable), describe());
        // A SecurityException thrown from the provider maps to the security-error text, and an
        // IllegalArgumentException about missing provider info maps to the launch-blocked text.
        OddStateProvider.answer = () -> {
            throw new SecurityException("com.mirotra.icebox.STATE not granted");
        };
        assertEquals(app.getString(R.string.status_icebox_security_error), describe());
        OddStateProvider.answer = () -> {
            throw new IllegalArgumentException("Failed to find provider info for com.mirotra.icebox.STATE");
        };
        assertEquals(app.getString(R.string.status_icebox_provider_launch_blocked), describe());
    }

    private String describe() {
        // Fetches the engine anew on each call, so the description matches the current packages
        // and reply.
        return EngineManager.getEngine(app).getStatusDescription().toString();
    }

    private static Bundle workMode(String mode) {
        // Shapes the provider's reply the way the engine reads it: a single "work_mode" string.
        Bundle bundle = new Bundle();
        bundle.putString("work_mode", mode);
        return bundle;
    }

    static BaseEngine.Callback record(List<String> results, String name) {
        // Appends "name onSuccess" or "name onFailure" to the shared list, so a test can assert
        // which callback fired and in what order.
        return new BaseEngine.Callback() {
            @Override
            public void onSuccess() {
                results.add(name + " onSuccess");
            }

            @Override
            public void onFailure() {
                results.add(name + " onFailure");
            }
        };
    }
}
