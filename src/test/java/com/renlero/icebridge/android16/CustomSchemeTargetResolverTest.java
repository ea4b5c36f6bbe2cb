/*
 * Checks how CustomSchemeTargetResolver chooses target packages. For http(s), it matches the URI
 * host against an ordered map from hosts to candidate packages. For custom schemes, it uses a
 * fixed table in which the scheme alone decides the target. The last part wraps an intent: link in
 * a "url" extra of an https intent and checks that the embedded scheme URI is rebuilt and mapped.
 */
package com.renlero.icebridge.android16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomSchemeTargetResolverTest {
    @Test
    public void mapsHostsThroughOnlineCandidatesAndCustomSchemesThroughTheTable() {
        // Insertion order matters: "example.com", which has no candidates, is checked first and
        // then skipped, so the first host that has candidates wins.
        Map<String, List<String>> online = new LinkedHashMap<>();
        online.put("example.com", Collections.<String>emptyList());
        online.put("shop.example.com", Arrays.asList("com.example.shop", "com.example.mall"));
        // The first matching host with candidates wins; subdomains and any case match.
        assertEquals(Arrays.asList("com.example.shop", "com.example.mall"),
                CustomSchemeTargetResolver.findTargetPackagesForUri("HTTPS", "M.Shop.Example.com", online));
        // "xshop.example.com" only ends with the host's text; it is not a dotted subdomain, so it
        // gets no match.
        assertTrue(CustomSchemeTargetResolver.findTargetPackagesForUri("https", "xshop.example.com", online).isEmpty());
        assertTrue(CustomSchemeTargetResolver.findTargetPackagesForUri("https", "www.example.com", online).isEmpty());
        // No built-in hosts.
        assertTrue(CustomSchemeTargetResolver.findTargetPackagesForUri("https", "shop.example.com", null).isEmpty());

        assertEquals(Collections.singletonList("com.xingin.xhs"),
                CustomSchemeTargetResolver.findTargetPackagesForUri("XhsDiscover", "item", online));
        assertEquals(Collections.singletonList("com.eg.android.AlipayGphone"),
                CustomSchemeTargetResolver.findTargetPackagesForUri("alipays", null, null));
        // An unknown scheme or a null scheme gets no targets, even with a host that is in the map.
        assertTrue(CustomSchemeTargetResolver.findTargetPackagesForUri("unknown", "shop.example.com", online).isEmpty());
        assertTrue(CustomSchemeTargetResolver.findTargetPackagesForUri(null, "shop.example.com", online).isEmpty());

        // An intent: link in the extras that wraps a mapped scheme; http data has no target here.
        Intent wrapped = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example.com/1"))
                .putExtra("url", "intent://user/42#Intent;scheme=tg;end");
        assertEquals(Uri.parse("tg://user/42"), CustomSchemeTargetResolver.findCustomSchemeUri(wrapped));
        assertEquals("org.telegram.messenger", CustomSchemeTargetResolver.findTargetPackage(wrapped));
    }
}
