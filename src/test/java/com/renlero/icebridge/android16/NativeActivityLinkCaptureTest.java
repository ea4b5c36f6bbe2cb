/*
 * Checks that NativeActivityLinkCapture takes a web link out of an intent only when that intent is
 * explicitly aimed at one of two known in-app browser activities. It also checks that the result
 * records the package, the activity and a short source tag. Each case builds an ACTION_VIEW intent
 * with the helper `to`, so only the component, the extra and the data vary between cases.
 */
package com.renlero.icebridge.android16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityLinkCaptureTest {
    /**
     * Fully qualified activity class names. Capture matches them together with their owning
     * package, as the wrong-package case below shows.
     */
    private static final String WECHAT_WEBVIEW = "com.tencent.mm.plugin.webview.ui.tools.MMWebViewUI";
    private static final String QQ_BROWSER = "com.tencent.mobileqq.activity.QQBrowserActivity";

    @Test
    public void capturesHttpLinksOfTheTwoInAppBrowsersOnly() {
        // The WECHAT_WEBVIEW activity carries the link in the rawUrl extra, while the QQ_BROWSER
        // case below carries it as the intent data.
        NativeActivityLinkCapture.CapturedLink wechat = NativeActivityLinkCapture.capture(
                to("com.tencent.mm", WECHAT_WEBVIEW).putExtra("rawUrl", "https://shop.example.com/1"));
        assertEquals("https://shop.example.com/1", wechat.url);
        assertEquals("com.tencent.mm", wechat.sourcePackage);
        assertEquals(WECHAT_WEBVIEW, wechat.sourceActivity);
        assertEquals("wechat_webview", wechat.source);
        NativeActivityLinkCapture.CapturedLink qq = NativeActivityLinkCapture.capture(
                to("com.tencent.mobileqq", QQ_BROWSER).setData(Uri.parse("https://shop.example.com/2")));
        assertEquals("https://shop.example.com/2", qq.url);
        assertEquals("qq_browser", qq.source);

        // There are four rejections: a non-web scheme, another activity in the same package, the
        // right class under the wrong package, and an implicit intent with no component.
        assertNull(NativeActivityLinkCapture.capture(
                to("com.tencent.mm", WECHAT_WEBVIEW).putExtra("rawUrl", "xhsdiscover://item/1")));
        assertNull(NativeActivityLinkCapture.capture(
                to("com.tencent.mm", "com.tencent.mm.ui.LauncherUI").putExtra("rawUrl", "https://shop.example.com/1")));
        assertNull(NativeActivityLinkCapture.capture(
                to("com.tencent.mobileqq", WECHAT_WEBVIEW).putExtra("rawUrl", "https://shop.example.com/1")));
        assertNull(NativeActivityLinkCapture.capture(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.com/1"))));
    }

    /**
     * Builds an explicit ACTION_VIEW intent with no link; callers add the link as an extra or as
     * data.
     */
    private static Intent to(String pkg, String activity) {
        return new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName(pkg, activity));
    }
}
