/*
 * Recognizes explicit launches of two specific in-app browser activities and pairs the HTTP(S) URL
 * they carry with its source. A match needs both the package and the activity class to equal the
 * constants. The URL is then searched by IntentUrlExtractor.findHttpUrl, and a launch without a
 * web URL yields null.
 */
package com.renlero.icebridge.android16;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Captures HTTP(S) URLs launched into the WeChat and QQ in-app browser activities.
 */
public final class NativeActivityLinkCapture {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_WEBVIEW =
            "com.tencent.mm.plugin.webview.ui.tools.MMWebViewUI";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_BROWSER =
            "com.tencent.mobileqq.activity.QQBrowserActivity";

    private NativeActivityLinkCapture() {
    }

    public static CapturedLink capture(Intent intent) {
        // Only explicit intents can match, since the check needs a component.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        ComponentName component = intent.getComponent();
        String packageName = component.getPackageName();
        String activity = component.getClassName();
        String source;
        if (WECHAT_PACKAGE.equals(packageName) && WECHAT_WEBVIEW.equals(activity)) {
            source = "wechat_webview";
        } else if (QQ_PACKAGE.equals(packageName) && QQ_BROWSER.equals(activity)) {
            source = "qq_browser";
        } else {
            return null;
        }
        // The search order is the data URI, then named extras, then nested bundles, then the
        // intent URI form.
        String url = IntentUrlExtractor.findHttpUrl(intent);
        return url == null ? null : new CapturedLink(url, packageName, activity, source);
    }

    /**
     * Immutable record of one capture; source is a fixed tag naming which of the two activities
     * matched.
     */
    public static final class CapturedLink {
        public final String url;
        public final String sourcePackage;
        public final String sourceActivity;
        public final String source;

        private CapturedLink(
                String url,
                String sourcePackage,
                String sourceActivity,
                String source) {
            this.url = url;
            this.sourcePackage = sourcePackage;
            this.sourceActivity = sourceActivity;
            this.source = source;
        }
    }
}
