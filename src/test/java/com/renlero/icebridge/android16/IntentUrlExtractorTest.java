/*
 * Checks where IntentUrlExtractor looks for links. findHttpUrl looks in the intent's data, then in
 * named extras, in shared text, and in bundles nested inside extras, and it accepts only http(s).
 * findEmbeddedUrl also returns supported non-http links and follows nested bundles down to a fixed
 * depth. promoteToData returns a copy with the found URL as its data, or the same intent when
 * there is nothing to promote. The nested helper builds bundles of a known depth, so the depth
 * limit can be tested at its exact edge.
 */
package com.renlero.icebridge.android16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentUrlExtractorTest {
    @Test
    public void findsHttpUrlsInDataExtrasAndNestedBundlesOnly() {
        Intent withData = new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example.com/1"))
                .putExtra("rawUrl", "https://b.example.com/2");
        // An http URL in the data takes precedence over a rawUrl extra.
        assertEquals("https://a.example.com/1", IntentUrlExtractor.findHttpUrl(withData));
        // A link whose own query has a ...url= parameter is kept whole.
        String login = "https://a.example.com/login?redirect_url=/home";
        assertEquals(login, IntentUrlExtractor.findHttpUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(login))));
        // Custom-scheme data does not count; rawUrl wins over url.
        Intent custom = new Intent(Intent.ACTION_VIEW, Uri.parse("xhsdiscover://item/1"))
                .putExtra("url", "https://c.example.com/3")
                .putExtra("rawUrl", "https://b.example.com/2");
        assertEquals("https://b.example.com/2", IntentUrlExtractor.findHttpUrl(custom));
        // A marked, percent-encoded value in the shared text is decoded.
        Intent text = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "look S.url=https%3A%2F%2Fd.example.com%2Fp%3Fq%3D1;end");
        assertEquals("https://d.example.com/p?q=1", IntentUrlExtractor.findHttpUrl(text));

        assertEquals("https://e.example.com/x",
                IntentUrlExtractor.findHttpUrl(new Intent().putExtra("payload", nested(2, "https://e.example.com/x"))));
        // Bundles are read nine levels deep (0..8), no further.
        assertEquals("https://e.example.com/x", IntentUrlExtractor.findEmbeddedUrl(nested(8, "https://e.example.com/x")));
        assertNull(IntentUrlExtractor.findEmbeddedUrl(nested(9, "https://e.example.com/x")));

        // A supported non-http link is embedded but is no http link.
        Intent market = new Intent().putExtra("rawUrl", "market://details?id=com.example.shop")
                .putExtra("inner", nested(1, "alipays://platformapi/startapp"));
        // The only candidates are a market: link and an alipays: link, neither of them http(s), so
        // findHttpUrl returns null.
        assertNull(IntentUrlExtractor.findHttpUrl(market));
        assertEquals("alipays://platformapi/startapp",
                IntentUrlExtractor.findEmbeddedUrl(nested(1, "alipays://platformapi/startapp")));

        // promoteToData copies only when there is something to promote.
        Intent promoted = IntentUrlExtractor.promoteToData(new Intent().putExtra("x", "https://f.example.com"));
        // The extra's URL becomes the data of the returned intent.
        assertEquals(Uri.parse("https://f.example.com"), promoted.getData());
        // withData already has http data, so the same instance is returned, not a copy.
        assertSame(withData, IntentUrlExtractor.promoteToData(withData));
    }

    /** The value at the given bundle depth, the returned bundle being depth 0. */
    private static Bundle nested(int depth, String value) {
        // Depth 0 holds the string directly under "link"; each loop pass wraps the current bundle
        // under "child" in a new outer bundle.
        Bundle bundle = new Bundle();
        bundle.putString("link", value);
        for (int i = 0; i < depth; i++) {
            Bundle outer = new Bundle();
            outer.putBundle("child", bundle);
            bundle = outer;
        }
        // For depth 2 the result is outer → child → child → link, so the value sits two levels
        // below the returned bundle.
        return bundle;
    }
}
