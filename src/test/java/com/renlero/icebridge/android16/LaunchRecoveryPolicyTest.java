/*
 * Checks two static decisions in LaunchRecoveryPolicy. The first is which package enabled-states
 * count as recoverable. The second is which package an intent names as its explicit target. Every
 * case calls the methods directly with plain arguments, and Robolectric supplies the Android
 * Intent, Uri and ComponentName classes they read.
 */
package com.renlero.icebridge.android16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchRecoveryPolicyTest {
    @Test
    public void recoversOnlyDisabledOrHiddenUnsuspendedTargetsNamedExplicitly() {
        // The three disabled states count as recoverable while the second argument is false, so a
        // package needs recovery only once something has turned it off.
        assertTrue(LaunchRecoveryPolicy.isRecoverableState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, false));
        assertTrue(LaunchRecoveryPolicy.isRecoverableState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, false));
        assertTrue(LaunchRecoveryPolicy.isRecoverableState(
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED, false));
        // DEFAULT and ENABLED are refused in the two-argument form, because neither leaves the
        // package disabled.
        assertFalse(LaunchRecoveryPolicy.isRecoverableState(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, false));
        assertFalse(LaunchRecoveryPolicy.isRecoverableState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, false));
        // A true second argument blocks recovery even for a disabled package, as the word
        // Unsuspended in the test name suggests.
        assertFalse(LaunchRecoveryPolicy.isRecoverableState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, true));
        // An enabled package qualifies only when it is known to be hidden.
        assertTrue(LaunchRecoveryPolicy.isRecoverableState(
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, true, true, false));
        // With only the third argument changed to false, the same enabled state is refused, so
        // that argument alone flips the result here.
        assertFalse(LaunchRecoveryPolicy.isRecoverableState(
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, true, false, false));

        Intent both = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.com"))
                .setPackage("com.example.mall")
                .setComponent(new ComponentName("com.example.shop", "com.example.shop.Main"));
        // When an intent carries both a component and a package, the component's package wins:
        // com.example.shop, not com.example.mall.
        assertEquals("com.example.shop", LaunchRecoveryPolicy.getExplicitTargetPackage(both, 0));
        assertEquals("com.example.mall", LaunchRecoveryPolicy.getExplicitTargetPackage(
                new Intent(Intent.ACTION_VIEW).setPackage("com.example.mall"), 10));
        // An intent with only an action and data names no package, so no target is returned.
        assertNull(LaunchRecoveryPolicy.getExplicitTargetPackage(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.com")), 0));
        // A negative second argument gives null even for the fully explicit intent, while 0 and 10
        // are both accepted above.
        assertNull(LaunchRecoveryPolicy.getExplicitTargetPackage(both, -1));
    }
}
