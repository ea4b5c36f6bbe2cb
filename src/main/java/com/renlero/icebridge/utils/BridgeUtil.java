/*
 * Groups the start-up calls into one method. The rule refresh returns at once because it runs
 * asynchronously, and the clipboard service update comes after it. Calling init again repeats both
 * steps.
 */
package com.renlero.icebridge.utils;

import android.content.Context;

import com.renlero.icebridge.automation.OnlineLinkRuleRepository;
import com.renlero.icebridge.services.ClipboardLinkService;

/**
 * Start-up work of the app's entry activities.
 */
public final class BridgeUtil {
    private BridgeUtil() {
    }

    public static void init(Context context) {
        // Refreshes the online rules when they are enabled and a week old.
        OnlineLinkRuleRepository.maybeRefreshAsync(context);
        // The clipboard service is not sticky, so each start brings it back in line with its
        // setting.
        ClipboardLinkService.update(context);
    }
}
