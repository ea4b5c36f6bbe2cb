package com.renlero.icebridge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the device IceBridge runs on, set up on the Robolectric host: the IceBox app
 * (package com.mirotra.icebox, versionCode 703, its providers answered by {@link IceBoxStandIn}, the
 * SDK permission granted to IceBridge) and a few link-target apps. su, pm and am are the scripts in
 * stubs/bin, which the build puts first on PATH.
 */
public final class StandInDevice {
    public static final String ICEBOX = "com.mirotra.icebox";
    /** Both handle https://shop.example.com links and are frozen. */
    public static final String SHOP = "com.example.shop";
    public static final String MALL = "com.example.mall";
    /** Handles https://video.example.com links and is not frozen. */
    public static final String VIDEO = "com.example.video";

    private StandInDevice() {
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        installPackage(ICEBOX, 703, false);
        Robolectric.setupContentProvider(IceBoxStandIn.class, "com.mirotra.icebox.SDK");
        Robolectric.setupContentProvider(IceBoxStandIn.class, "com.mirotra.icebox.STATE");
        shadowOf(app).grantPermissions("com.mirotra.icebox.SDK", "com.mirotra.icebox.STATE");
        installLinkTarget(SHOP, "shop.example.com", true);
        installLinkTarget(MALL, "shop.example.com", true);
        installLinkTarget(VIDEO, "video.example.com", false);
    }

    public static void installPackage(String packageName, int versionCode, boolean frozen) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        info.applicationInfo.enabled = !frozen;
        packageManager().installPackage(info);
    }

    /** Installs an app whose one activity opens https links of the host. */
    public static void installLinkTarget(String packageName, String host, boolean frozen) {
        installPackage(packageName, 1, frozen);
        ComponentName component = new ComponentName(packageName, packageName + ".LinkActivity");
        packageManager().addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        filter.addDataAuthority(host, null);
        packageManager().addIntentFilterForActivity(component, filter);
    }

    /** Freezes (disables) or thaws a package; false when it is not installed. */
    public static boolean setFrozen(String packageName, boolean frozen) {
        try {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            packageManager().getInternalMutablePackageInfo(packageName).applicationInfo.enabled = !frozen;
            pm.setApplicationEnabledSetting(packageName, frozen
                    ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isFrozen(String packageName) {
        try {
            return !RuntimeEnvironment.getApplication().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }
}
