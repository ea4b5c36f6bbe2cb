/*
 * Classifies an explicit launch into the package named by ALIPAY_PACKAGE. An SDK-style activity
 * gives a prewarm-only candidate. Any other activity of that package gives a launch candidate only
 * when the intent shows a payment signal, checked in order on the data URI, an embedded extras
 * URL, and then the extra key names. Launches into other packages yield null.
 */
package com.renlero.icebridge.android16;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

/**
 * Recognizes Alipay SDK activity launches and Alipay launches carrying a payment signal.
 */
public final class PaymentSdkBridgeResolver {
    public static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    private PaymentSdkBridgeResolver() {
    }

    public static Candidate resolve(Intent intent) {
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        ComponentName component = intent.getComponent();
        String packageName = component.getPackageName();
        String activity = component.getClassName();
        // The SDK check runs first, so an SDK activity is treated as prewarm-only even when it
        // also carries a payment signal.
        if (isReplayableSdkActivity(packageName, activity)) {
            return Candidate.prewarm(ALIPAY_PACKAGE, "alipay_h5_sdk");
        }
        if (ALIPAY_PACKAGE.equals(packageName) && hasPaymentSignal(intent)) {
            return Candidate.launch(ALIPAY_PACKAGE, "alipay_direct");
        }
        return null;
    }

    public static boolean isReplayableSdkActivity(String packageName, String activity) {
        return ALIPAY_PACKAGE.equals(packageName) && isSdkActivity(activity);
    }

    private static boolean isSdkActivity(String activity) {
        // Activities are matched by class-name prefix or substring, so any class containing
        // "H5PayActivity" qualifies.
        return activity != null && (
                activity.startsWith("com.alipay.sdk.app.")
                        || activity.startsWith("com.alipay.android.app.")
                        || activity.contains("AlipaySdk")
                        || activity.contains("H5PayActivity"));
    }

    private static boolean hasPaymentSignal(Intent intent) {
        Uri direct = intent.getData();
        if (isPaymentUri(direct)) {
            return true;
        }
        String embedded = IntentUrlExtractor.findEmbeddedUrl(intent.getExtras());
        if (embedded != null) {
            try {
                // A throw from parsing here only skips this signal and falls through to the key
                // check.
                if (isPaymentUri(Uri.parse(embedded))) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return containsPaymentKey(intent.getExtras());
    }

    private static boolean isPaymentUri(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // Every intent: URI counts as a payment signal, whatever it wraps, and the scheme
        // comparison ignores case.
        return "alipay".equalsIgnoreCase(scheme)
                || "alipays".equalsIgnoreCase(scheme)
                || "alipayqr".equalsIgnoreCase(scheme)
                || "alipayauth".equalsIgnoreCase(scheme)
                || "alipayre".equalsIgnoreCase(scheme)
                || "intent".equalsIgnoreCase(scheme);
    }

    private static boolean containsPaymentKey(Bundle extras) {
        if (extras == null) {
            return false;
        }
        // Matches payment-related keys, including those inside nested bundles.
        for (String key : extras.keySet()) {
            Object value;
            try {
                value = extras.get(key);
            } catch (Throwable ignored) {
                continue;
            }
            // Keys are compared in lowercase. Most rules are substrings, so "ORDERINFO_V2"
            // matches, but the last three need an exact key, so "my_app_id" does not.
            String normalized = key == null ? "" : key.toLowerCase(Locale.ROOT);
            if (normalized.contains("orderinfo")
                    || normalized.contains("out_trade_no")
                    || normalized.contains("trade_no")
                    || normalized.contains("tradeinfo")
                    || normalized.contains("biz_content")
                    || normalized.contains("payment")
                    || normalized.contains("alipay")
                    || normalized.equals("app_id")
                    || normalized.equals("partnerid")
                    || normalized.equals("partner_id")) {
                return true;
            }
            // Nested bundles are searched recursively, and a key match in any of them is enough.
            if (value instanceof Bundle && containsPaymentKey((Bundle) value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result of resolve; the private factories launch and prewarm set prewarmOnly to false and
     * true respectively.
     */
    public static final class Candidate {
        public final String targetPackage;
        /** True for SDK activity launches. */
        public final boolean prewarmOnly;
        public final String source;

        private Candidate(String targetPackage, boolean prewarmOnly, String source) {
            this.targetPackage = targetPackage;
            this.prewarmOnly = prewarmOnly;
            this.source = source;
        }

        private static Candidate launch(String targetPackage, String source) {
            return new Candidate(targetPackage, false, source);
        }

        private static Candidate prewarm(String targetPackage, String source) {
            return new Candidate(targetPackage, true, source);
        }
    }
}
