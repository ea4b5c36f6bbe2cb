/*
 * Drives LinkAutomationController.handle end to end on the device prepared by StandInDevice. It
 * checks the side effects, meaning which packages stay frozen and which activity is started, and
 * the lines written to LinkAutomationDiagnostics. setUp stores one manual rule, and each test sets
 * preferences in LinkAutomationConfig.PREFS before handling links. Every link goes through the
 * local handle helper, which waits for the completion callback, so later assertions see the
 * finished work.
 */
package com.renlero.icebridge.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LinkAutomationControllerTest {
    private Application app;
    /**
     * Counts completion callbacks across all links handled in one test; each handle call expects
     * it to grow by exactly one.
     */
    private final AtomicInteger finished = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInDevice.install();
        // The only rule sends shop.example.com to SHOP. video.example.com has no rule, which the
        // second test relies on.
        RuleConfigRepository.saveSourceRules(app, Collections.singletonList(
                new LinkRuleEntry("shop.example.com", StandInDevice.SHOP, "manual", "none", "")));
    }

    private void handle(String url) throws InterruptedException {
        int before = finished.get();
        // The completion callback is the only sign that the asynchronous work is done, so
        // settleUntil waits for the counter to move rather than for a fixed time.
        LinkAutomationController.handle(app, url, "test", false, finished::incrementAndGet);
        AppStart.settleUntil(() -> finished.get() != before);
        assertEquals("completion runs once for " + url, before + 1, finished.get());
    }

    private void setPref(String key, boolean value) {
        // commit writes synchronously, so the next handled link already sees the new value.
        app.getSharedPreferences(LinkAutomationConfig.PREFS, 0).edit().putBoolean(key, value).commit();
    }

    @Test
    public void ruleTargetIsThawedThroughIceBoxAndOpened() throws Exception {
        setPref(LinkAutomationConfig.KEY_AUTO_OPEN, true);
        // The query string must reach the target in full but must never appear in the log.
        handle("https://shop.example.com/item/42?from=copy");

        // Only the rule's target is thawed; MALL is still frozen afterwards.
        assertFalse(StandInDevice.isFrozen(StandInDevice.SHOP));
        assertTrue(StandInDevice.isFrozen(StandInDevice.MALL));
        // The started intent is pinned to SHOP by package and keeps the full URL, query included.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(StandInDevice.SHOP, started.getPackage());
        assertEquals("https://shop.example.com/item/42?from=copy", started.getDataString());
        String log = LinkAutomationDiagnostics.dump(app);
        // In the log, everything after the question mark is replaced by [redacted], and the target
        // and source are recorded.
        assertTrue(log, log.contains("thaw url=https://shop.example.com/item/42?[redacted] detail=target=com.example.shop source=test"));
        assertTrue(log, log.contains("thaw_ok"));
        assertTrue(log, log.contains("open_ok url=https://shop.example.com/item/42?[redacted] detail=target=com.example.shop"));
        assertFalse(log, log.contains("from=copy"));
    }

    @Test
    public void switchesUnknownLinksAndDeniedEngineEndWithoutTargetLaunch() throws Exception {
        // Auto-open is off by default, so this first link is only skipped.
        handle("https://shop.example.com/a");
        assertTrue(LinkAutomationDiagnostics.dump(app).contains("skip url=https://shop.example.com/a detail=AUTO_OPEN_DISABLED"));

        setPref(LinkAutomationConfig.KEY_AUTO_OPEN, true);
        // ftp is rejected even though its host has a rule.
        handle("ftp://shop.example.com/a");
        handle("https://video.example.com/v/1");
        String log = LinkAutomationDiagnostics.dump(app);
        assertTrue(log, log.contains("reject url=ftp://shop.example.com/a detail=UNSUPPORTED_URL"));
        // No rule for the host: nothing is opened, not even a browser.
        assertTrue(log, log.contains("skip url=https://video.example.com/v/1 detail=UNKNOWN_TARGET"));
        // getNextStartedActivity drains a queue, so this null covers all three links handled so
        // far, not just the last one.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Without the IceBox permission the frozen target stays frozen and the browser gets the link.
        shadowOf(app).denyPermissions("com.mirotra.icebox.SDK");
        // The thaw fails on the denied permission, which leads to the browser fallback.
        handle("https://shop.example.com/b");
        assertTrue(StandInDevice.isFrozen(StandInDevice.SHOP));
        // The fallback is an implicit BROWSABLE VIEW intent with no package, so any browser may
        // take the link while SHOP stays frozen.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertNull(browser.getPackage());
        assertEquals("https://shop.example.com/b", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        log = LinkAutomationDiagnostics.dump(app);
        assertTrue(log, log.contains("fail url=https://shop.example.com/b detail=ENGINE_PERMISSION_DENIED target=com.example.shop"));
        assertTrue(log, log.contains("fallback url=https://shop.example.com/b detail=browser source=test"));

        // With browser fallback off, the same permission failure ends with nothing started. The
        // queue was drained at the browser check, so this null covers only this link.
        setPref(LinkAutomationConfig.KEY_BROWSER_FALLBACK, false);
        handle("https://shop.example.com/c");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(LinkAutomationDiagnostics.dump(app).contains("fallback url=https://shop.example.com/c"));
    }
}
