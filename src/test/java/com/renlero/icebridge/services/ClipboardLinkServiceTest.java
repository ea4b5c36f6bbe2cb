/*
 * Checks ClipboardLinkService on both sides of API 35. At 35, the runtime's default, it refuses to
 * run and logs system_server_owner as the reason. Forced to 34, it runs in the foreground and
 * opens copied links through saved rules. ClipboardLinkService.update reads the clipboard and
 * auto-open switches to start or stop the service, and LinkAutomationDiagnostics.dump exposes the
 * log each step writes.
 */
package com.renlero.icebridge.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renlero.icebridge.automation.LinkAutomationConfig;
import com.renlero.icebridge.automation.LinkAutomationDiagnostics;
import com.renlero.icebridge.automation.LinkRuleEntry;
import com.renlero.icebridge.automation.RuleConfigRepository;
import com.renlero.icebridge.host.AppStart;
import com.renlero.icebridge.host.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ClipboardLinkServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void enableClipboard() {
        // Turns on both the clipboard watcher and auto-open, the settings that update reads.
        app.getSharedPreferences(LinkAutomationConfig.PREFS, 0).edit()
                .putBoolean(LinkAutomationConfig.KEY_CLIPBOARD, true)
                .putBoolean(LinkAutomationConfig.KEY_AUTO_OPEN, true).commit();
    }

    @Test
    public void atApi35ItStopsItselfAndRecordsWhy() {
        enableClipboard();
        ClipboardLinkService.update(app);
        // Even with both switches on, at API 35 update issues a stop and no start.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(ClipboardLinkService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Started anyway (an old pending start): it never watches and stops itself.
        ServiceController<ClipboardLinkService> service = Robolectric.buildService(ClipboardLinkService.class).create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        String log = LinkAutomationDiagnostics.dump(app);
        assertTrue(log, log.contains("clipboard_service_skipped url=- detail=system_server_owner api=35"));
        assertTrue(log, log.contains("clipboard_listener_skipped url=- detail=system_server_owner api=35"));
        // Both the service and its listener record the skip, and the listener never starts.
        assertTrue(log, !log.contains("clipboard_listener_started"));
    }

    @Test
    public void belowApi35ACopiedLinkOpensItsRuleTarget() throws Exception {
        // Only the SDK 35 runtime runs on every machine here, so the device reports API 34 instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        try {
            watchesTheClip();
        } finally {
            // Restored in finally, so a failing assertion cannot leave API 34 in place for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private void watchesTheClip() throws Exception {
        StandInDevice.install();
        // One source rule maps the shop host to SHOP, which is where the copied link must open.
        RuleConfigRepository.saveSourceRules(app, Collections.singletonList(
                new LinkRuleEntry("shop.example.com", StandInDevice.SHOP, "manual", "none", "")));
        enableClipboard();
        ClipboardLinkService.update(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardLinkService.class.getName(), start.getComponent().getClassName());
        ServiceController<ClipboardLinkService> service =
                Robolectric.buildService(ClipboardLinkService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The leading spaces and trailing newline are trimmed: the opened intent carries only the
        // URL and is aimed at SHOP by its package.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "  https://shop.example.com/item/7\n"));
        // The listener reacts asynchronously, so the wait ends when an activity start appears.
        AppStart.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StandInDevice.SHOP, opened.getPackage());
        assertEquals("https://shop.example.com/item/7", opened.getDataString());
        String log = LinkAutomationDiagnostics.dump(app);
        assertTrue(log, log.contains("clipboard_url_detected url=https://shop.example.com/item/7 detail=service"));

        // Text without a link is ignored; switching the watcher off stops the service.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "no link here"));
        assertTrue(LinkAutomationDiagnostics.dump(app).contains("clipboard_ignored_invalid"));
        app.getSharedPreferences(LinkAutomationConfig.PREFS, 0).edit()
                .putBoolean(LinkAutomationConfig.KEY_CLIPBOARD, false).commit();
        ClipboardLinkService.update(app);
        assertEquals(ClipboardLinkService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // destroy writes its own log entry after the stop.
        assertTrue(LinkAutomationDiagnostics.dump(app).contains("clipboard_service_destroyed"));
    }
}
