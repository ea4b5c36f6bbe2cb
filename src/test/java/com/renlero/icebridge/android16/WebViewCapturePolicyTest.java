package com.renlero.icebridge.android16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewCapturePolicyTest {
    @Test
    public void capturesMainFrameGetsToRuledHostsOnceAndSkipsTheRest() {
        Map<String, Object> rules = new LinkedHashMap<>();
        rules.put("example.com", "com.example.any");
        rules.put("Shop.Example.com", Arrays.asList(" ", "com.example.shop"));

        WebViewCapturePolicy.Navigation first = inspect("https://m.shop.example.com/item/1?xpay=1", rules);
        assertTrue(first.capture);
        assertEquals("m.shop.example.com", first.host);
        assertEquals("com.example.shop", first.target);
        assertEquals("com.example.any", inspect("https://www.example.com/a", rules).target);
        // A repeat right away (the window is 500 ms of wall-clock time) is skipped.
        assertEquals("duplicate", inspect("https://m.shop.example.com/item/1?xpay=1", rules).reason);

        assertEquals("not-main-get-or-invalid", WebViewCapturePolicy.inspect(
                "p", "c", "https://shop.example.com/b", false, true, rules).reason);
        assertEquals("not-main-get-or-invalid", WebViewCapturePolicy.inspect(
                "p", "c", "https://shop.example.com/b", true, false, rules).reason);
        assertEquals("not-main-get-or-invalid", inspect("javascript:alert(1)", rules).reason);
        assertEquals("unsupported-scheme-or-host", inspect("ftp://shop.example.com/f", rules).reason);
        assertEquals("sensitive-navigation", inspect("https://shop.example.com/pay/1", rules).reason);
        assertEquals("sensitive-navigation", inspect("https://shop.example.com/c?a=1&redirect=x", rules).reason);
        assertEquals("rule-miss", inspect("https://badexample.com/c", rules).reason);

        assertEquals("https://shop.example.com/p?[redacted]",
                WebViewCapturePolicy.redactForLog(" https://shop.example.com/p?token=secret "));
        assertEquals("[invalid]", WebViewCapturePolicy.redactForLog("not a url"));
    }

    private static WebViewCapturePolicy.Navigation inspect(String url, Map<String, Object> rules) {
        return WebViewCapturePolicy.inspect("com.tencent.mm", "Web", url, true, true, rules);
    }
}
