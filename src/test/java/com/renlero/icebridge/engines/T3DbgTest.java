package com.renlero.icebridge.engines;
import com.renlero.icebridge.host.StandInDevice;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class T3DbgTest {
    @Test public void dbg() throws Exception {
        StandInDevice.install();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        System.out.println("A " + StandInDevice.isFrozen("com.example.shop") + " " + pm.getApplicationEnabledSetting("com.example.shop"));
        StandInDevice.setFrozen("com.example.video", true);
        System.out.println("V " + StandInDevice.isFrozen("com.example.video"));
        org.robolectric.Shadows.shadowOf(pm).getInternalMutablePackageInfo("com.example.mall").applicationInfo.enabled = true;
        System.out.println("M " + StandInDevice.isFrozen("com.example.mall"));
        System.out.println("set " + StandInDevice.setFrozen("com.example.shop", false));
        System.out.println("B " + StandInDevice.isFrozen("com.example.shop") + " " + pm.getApplicationEnabledSetting("com.example.shop")
          + " " + pm.getPackageInfo("com.example.shop", PackageManager.MATCH_DISABLED_COMPONENTS).applicationInfo.enabled);
    }
}
