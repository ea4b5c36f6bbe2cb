/*
 * Checks that LinkAutomationConfig.customMappings turns the stored mapping text into a
 * host-to-package map. It keeps valid host=package pairs and drops the rest.
 */
package com.renlero.icebridge.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinkAutomationConfigTest {
    @Test
    public void customMappingsKeepValidPairsAndTheLastOfARepeatedHost() {
        Application app = RuntimeEnvironment.getApplication();
        // With nothing stored under KEY_CUSTOM_MAPPINGS the result is an empty map, not null.
        assertTrue(LinkAutomationConfig.customMappings(app).isEmpty());
        // Pairs are split on semicolons, commas and newlines and are trimmed. The entries bad,
        // x.com=notapackage, host.com:80, the empty host and -bad.com are dropped, and
        // Shop.Example.com, lowercased, replaces the earlier shop.example.com pair, so the last
        // one wins.
        app.getSharedPreferences(LinkAutomationConfig.PREFS, 0).edit().putString(
                LinkAutomationConfig.KEY_CUSTOM_MAPPINGS,
                "Example.com=com.a.b; bad\n shop.example.com = com.example.shop ,x.com=notapackage;"
                        + "host.com:80=com.a.b,=com.a.b,-bad.com=com.a.b,Shop.Example.com=com.example.mall").commit();
        Map<String, String> expected = new HashMap<>();
        expected.put("example.com", "com.a.b");
        expected.put("shop.example.com", "com.example.mall");
        assertEquals(expected, LinkAutomationConfig.customMappings(app));
    }
}
