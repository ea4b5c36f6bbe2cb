/*
 * Checks how PaymentSdkBridgeResolver classifies explicit intents aimed at the ALIPAY package. SDK
 * activities yield a candidate that only prewarms the target, and an intent carrying a payment
 * signal yields a direct candidate. Everything else, including other packages and implicit
 * intents, resolves to null. Each case uses the helper `to`, so only the component, data and
 * extras change.
 */
package com.renlero.icebridge.android16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentSdkBridgeResolverTest {
    private static final String ALIPAY = PaymentSdkBridgeResolver.ALIPAY_PACKAGE;

    @Test
    public void sdkActivitiesPrewarmAndPaymentSignalsLaunch() {
        // An SDK activity gives a prewarm-only candidate for ALIPAY, tagged alipay_h5_sdk.
        PaymentSdkBridgeResolver.Candidate sdk = PaymentSdkBridgeResolver.resolve(
                to(ALIPAY, "com.alipay.sdk.app.H5PayActivity").setData(Uri.parse("alipays://platformapi/pay")));
        assertEquals(ALIPAY, sdk.targetPackage);
        assertTrue(sdk.prewarmOnly);
        assertEquals("alipay_h5_sdk", sdk.source);
        // A class outside the com.alipay.sdk namespace is also treated as an SDK entry, so the
        // match is not tied to the one H5PayActivity name.
        assertTrue(PaymentSdkBridgeResolver.resolve(to(ALIPAY, "com.other.AlipaySdkEntry")).prewarmOnly);

        // A non-SDK activity with an alipays scheme in its data counts as a direct launch, tagged
        // alipay_direct.
        PaymentSdkBridgeResolver.Candidate direct = PaymentSdkBridgeResolver.resolve(
                to(ALIPAY, "com.alipay.Main").setData(Uri.parse("alipays://platformapi/startapp")));
        assertEquals(ALIPAY, direct.targetPackage);
        assertFalse(direct.prewarmOnly);
        assertEquals("alipay_direct", direct.source);
        assertNotNull(PaymentSdkBridgeResolver.resolve(
                to(ALIPAY, "com.alipay.Main").putExtra("url", "intent://x#Intent;scheme=https;end")));
        Bundle nested = new Bundle();
        nested.putString("My_Trade_No", "1");
        assertNotNull(PaymentSdkBridgeResolver.resolve(to(ALIPAY, "com.alipay.Main").putExtra("biz", nested)));
        assertNotNull(PaymentSdkBridgeResolver.resolve(to(ALIPAY, "com.alipay.Main").putExtra("app_id", "1")));

        // No signal: a web link, or a key that only contains partner_id.
        assertNull(PaymentSdkBridgeResolver.resolve(to(ALIPAY, "com.alipay.Main")
                .setData(Uri.parse("https://shop.example.com")).putExtra("partner_id_x", "1")));
        // Other packages and implicit intents are not payments.
        assertNull(PaymentSdkBridgeResolver.resolve(to("com.example.shop", "com.alipay.sdk.app.H5PayActivity")));
        // The alipays data alone is not enough without an explicit component.
        assertNull(PaymentSdkBridgeResolver.resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://x"))));
    }

    /**
     * Builds an explicit ACTION_VIEW intent; the package and the activity class are set
     * independently.
     */
    private static Intent to(String pkg, String activity) {
        return new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName(pkg, activity));
    }
}
