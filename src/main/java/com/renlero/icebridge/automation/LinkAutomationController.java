/*
 * Routes an incoming http or https link to an installed app chosen by the rule lookup, unfreezing
 * that app through the active engine when it is disabled or its info cannot be read, then opening
 * the link in it. handle runs its checks in a fixed order: context, auto-open setting, URL shape,
 * target choice, install state, enabled state and engine permission. A failure at any step is
 * logged through LinkAutomationDiagnostics and either ends the request or hands the link to
 * fallback, which may open it in a browser. Successful thaws continue in engine callbacks into
 * launch, which expands b23.tv short links on a background thread before launchResolved opens the
 * link through a root command or a package-scoped intent. Each branch ends by calling finish,
 * directly or through fallback, so the completion can fire on the caller's thread, the short-link
 * thread or whichever thread the engine or root runner calls back on.
 */
package com.renlero.icebridge.automation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.UserHandle;
import android.text.TextUtils;

import com.renlero.icebridge.android16.CustomSchemeTargetResolver;
import com.renlero.icebridge.engines.BaseEngine;
import com.renlero.icebridge.engines.EngineManager;
import com.renlero.icebridge.engines.RootCommandRunner;
import com.renlero.icebridge.engines.RootEngine;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LinkAutomationController {
    /**
     * A single worker thread, so short-link expansions run one at a time in the order submitted
     * and their network I/O never blocks the caller's thread.
     */
    private static final ExecutorService SHORT_LINK_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "IceBridge-short-links"));

    private LinkAutomationController() {
    }

    /**
     * Signalled when a request ends, whether the link was opened, handed to the browser fallback
     * or dropped.
     */
    public interface Completion {
        void onFinished();
    }

    public static void handle(
            Context context,
            String rawUrl,
            String source,
            boolean returnToCallerAfterLaunch,
            Completion completion
    ) {
        // Passes "*" as the source package, the same value LinkRuleEntry stores for rules that
        // apply to every source app.
        handle(context, rawUrl, source, "*", returnToCallerAfterLaunch, completion);
    }

    /**
     * source only feeds diagnostic text, sourcePackage feeds the rule lookup, and
     * returnToCallerAfterLaunch selects the root launch route when the engine is a RootEngine.
     */
    public static void handle(
            Context context,
            String rawUrl,
            String source,
            String sourcePackage,
            boolean returnToCallerAfterLaunch,
            Completion completion
    ) {
        // The application context is used throughout, including in callbacks and on the short-link
        // thread that run after this method returns; a null context ends the request without a log
        // entry, because diagnostics need a context.
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            finish(completion);
            return;
        }
        if (!LinkAutomationConfig.isAutoOpenEnabled(app)) {
            LinkAutomationDiagnostics.record(app, "skip", rawUrl, "AUTO_OPEN_DISABLED source=" + source);
            finish(completion);
            return;
        }

        // A rejected URL is logged with the raw string, which the diagnostics redaction reduces to
        // "[invalid]" or a scheme and host form.
        Uri uri = parseWebUri(rawUrl);
        if (uri == null) {
            LinkAutomationDiagnostics.record(app, "reject", rawUrl, "UNSUPPORTED_URL source=" + source);
            finish(completion);
            return;
        }

        // resolveTarget yields null when no candidate is installed, and its result must pass
        // LinkAutomationConfig.isPackage before any engine call.
        String targetPackage = resolveTarget(app, uri, sourcePackage);
        if (!LinkAutomationConfig.isPackage(targetPackage)) {
            LinkAutomationDiagnostics.record(app, "skip", uri.toString(), "UNKNOWN_TARGET source=" + source);
            finish(completion);
            return;
        }

        // The engine is fetched before the null check because the hidden-target route also needs
        // it; a null info, even with uninstalled packages included in the query, is treated as a
        // hidden package to restore rather than a missing one.
        ApplicationInfo targetInfo = getApplicationInfo(app, targetPackage);
        BaseEngine engine = EngineManager.getEngine(app);
        if (targetInfo == null) {
            restoreHiddenTarget(app, uri, targetPackage, returnToCallerAfterLaunch, source, engine, completion);
            return;
        }
        // With MATCH_UNINSTALLED_PACKAGES a package removed for this user can still return info,
        // so FLAG_INSTALLED decides; such a package is never thawed, only passed to the fallback.
        if (!isInstalled(targetInfo)) {
            LinkAutomationDiagnostics.record(app, "skip", uri.toString(),
                    "TARGET_NOT_INSTALLED target=" + targetPackage + " source=" + source);
            fallback(app, uri, source, completion);
            return;
        }
        // An already enabled target is opened directly, without any engine call.
        if (engine.isAppEnabled(targetInfo)) {
            launch(app, uri, targetPackage, returnToCallerAfterLaunch, source, completion);
            return;
        }
        // Only PERMISSION_GRANTED counts as granted; any other value skips thawing.
        if (engine.checkPermission() != PackageManager.PERMISSION_GRANTED) {
            LinkAutomationDiagnostics.record(app, "fail", uri.toString(),
                    "ENGINE_PERMISSION_DENIED target=" + targetPackage);
            fallback(app, uri, source, completion);
            return;
        }

        // The attempt is logged before the engine call, so the log shows it even when the call
        // throws.
        LinkAutomationDiagnostics.record(app, "thaw", uri.toString(),
                "target=" + targetPackage + " source=" + source);
        // Both callback outcomes continue the chain, success into launch and failure into
        // fallback; a throw from setEnabled itself, including an Error, is caught here and also
        // goes to fallback.
        try {
            engine.setEnabled(targetPackage, true, new BaseEngine.Callback() {
                @Override
                public void onSuccess() {
                    LinkAutomationDiagnostics.record(app, "thaw_ok", uri.toString(),
                            "target=" + targetPackage);
                    launch(app, uri, targetPackage, returnToCallerAfterLaunch, source, completion);
                }

                @Override
                public void onFailure() {
                    LinkAutomationDiagnostics.record(app, "fail", uri.toString(),
                            "THAW_FAILED target=" + targetPackage);
                    fallback(app, uri, source, completion);
                }
            });
        } catch (Throwable throwable) {
            LinkAutomationDiagnostics.record(app, "fail", uri.toString(),
                    "THAW_EXCEPTION=" + throwable.getClass().getSimpleName());
            fallback(app, uri, source, completion);
        }
    }

    /**
     * Thaws a target whose ApplicationInfo lookup returned null; with no info there is nothing to
     * test for install or enabled state, so only the engine permission is checked first.
     */
    private static void restoreHiddenTarget(
            Context app,
            Uri uri,
            String targetPackage,
            boolean returnToCallerAfterLaunch,
            String source,
            BaseEngine engine,
            Completion completion
    ) {
        if (engine.checkPermission() != PackageManager.PERMISSION_GRANTED) {
            LinkAutomationDiagnostics.record(app, "fail", uri.toString(),
                    "HIDDEN_TARGET_PERMISSION_DENIED target=" + targetPackage);
            fallback(app, uri, source, completion);
            return;
        }
        LinkAutomationDiagnostics.record(app, "thaw", uri.toString(),
                "target=" + targetPackage + " source=" + source + " state=package_hidden");
        try {
            engine.setEnabled(targetPackage, true, new BaseEngine.Callback() {
                @Override
                public void onSuccess() {
                    // The package may not be visible yet right after the engine reports success.
                    ApplicationInfo restored = getApplicationInfo(app, targetPackage);
                    // The repeated lookup only adds " visibility=pending" to the log; the launch
                    // goes ahead either way, and a failed start is handled by the fallback in
                    // launchFromApp.
                    LinkAutomationDiagnostics.record(app, "thaw_ok", uri.toString(),
                            "target=" + targetPackage + (restored == null ? " visibility=pending" : ""));
                    launch(app, uri, targetPackage, returnToCallerAfterLaunch, source, completion);
                }

                @Override
                public void onFailure() {
                    LinkAutomationDiagnostics.record(app, "fail", uri.toString(),
                            "HIDDEN_TARGET_THAW_FAILED target=" + targetPackage);
                    fallback(app, uri, source, completion);
                }
            });
        } catch (Throwable throwable) {
            LinkAutomationDiagnostics.record(app, "fail", uri.toString(),
                    "HIDDEN_TARGET_THAW_EXCEPTION=" + throwable.getClass().getSimpleName());
            fallback(app, uri, source, completion);
        }
    }

    /**
     * Only b23.tv links leave the current thread: expansion runs on SHORT_LINK_EXECUTOR, and
     * launchResolved and therefore the completion then run on that same thread.
     */
    private static void launch(
            Context app,
            Uri uri,
            String targetPackage,
            boolean returnToCallerAfterLaunch,
            String source,
            Completion completion
    ) {
        if (isBilibiliShortLink(uri)) {
            SHORT_LINK_EXECUTOR.execute(() -> {
                // expandBilibiliShortLink never returns null; on error or a disallowed host it
                // returns the original link, so the launch still proceeds.
                Uri resolved = expandBilibiliShortLink(app, uri);
                launchResolved(app, resolved, targetPackage, returnToCallerAfterLaunch, source, completion);
            });
            return;
        }
        launchResolved(app, uri, targetPackage, returnToCallerAfterLaunch, source, completion);
    }

    /**
     * The root route is used only when the caller asked to return after launch and the engine is a
     * RootEngine; it passes the URI unchanged to startViewAsUser, while every other route,
     * including each root failure, goes through launchFromApp.
     */
    private static void launchResolved(
            Context app,
            Uri uri,
            String targetPackage,
            boolean returnToCallerAfterLaunch,
            String source,
            Completion completion
    ) {
        if (returnToCallerAfterLaunch && EngineManager.getEngine(app) instanceof RootEngine) {
            // A negative id means the user could not be determined, so the root command is not
            // attempted at all.
            int userId = currentUserIdCompat();
            if (userId < 0) {
                LinkAutomationDiagnostics.record(app, "open_retry", uri.toString(),
                        "ROOT_USER_UNKNOWN target=" + targetPackage);
                launchFromApp(app, uri, targetPackage, source, completion);
                return;
            }
            RootCommandRunner.startViewAsUser(uri, targetPackage, userId, result -> {
                if (result.isSuccessful()) {
                    LinkAutomationDiagnostics.record(app, "open_ok", uri.toString(),
                            "target=" + targetPackage + " source=" + source + " via=root");
                    finish(completion);
                } else {
                    LinkAutomationDiagnostics.record(app, "open_retry", uri.toString(),
                            "ROOT_AM_FAILED target=" + targetPackage);
                    launchFromApp(app, uri, targetPackage, source, completion);
                }
            });
            return;
        }

        launchFromApp(app, uri, targetPackage, source, completion);
    }

    /**
     * Calls UserHandle.getUserId(int) by reflection with this process's uid; Android packs the
     * user id as uid / 100000, so uid 1010123 gives 10, and any reflection failure or non-integer
     * or negative result gives -1.
     */
    private static int currentUserIdCompat() {
        try {
            Method method = UserHandle.class.getDeclaredMethod("getUserId", int.class);
            method.setAccessible(true);
            Object value = method.invoke(null, android.os.Process.myUid());
            return value instanceof Integer && (Integer) value >= 0 ? (Integer) value : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static boolean isBilibiliShortLink(Uri uri) {
        // Exact host match ignoring case, so subdomains of b23.tv are not treated as short links.
        return uri != null && "b23.tv".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Follows up to 5 redirects by hand, with automatic following off so each Location can be
     * checked, and each hop gets 6-second connect and read timeouts; if all 5 hops still redirect,
     * the fifth Location is what gets host-checked.
     */
    private static Uri expandBilibiliShortLink(Context app, Uri source) {
        Uri current = source;
        HttpURLConnection connection = null;
        try {
            for (int hop = 0; hop < 5; hop++) {
                connection = (HttpURLConnection) new URL(current.toString()).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestProperty("User-Agent", "IceBridge-safe-link/1");
                int status = connection.getResponseCode();
                // Any status outside 300 to 399, for example 200 or 404, ends expansion at the
                // current URL.
                if (status < 300 || status > 399) {
                    break;
                }
                String location = connection.getHeaderField("Location");
                if (TextUtils.isEmpty(location)) {
                    break;
                }
                Uri next = Uri.parse(location);
                // A Location without a scheme is resolved against the current URL, keeping its
                // scheme and host; its own query replaces the old one.
                if (next.getScheme() == null) {
                    next = Uri.parse(new URL(new URL(current.toString()), location).toString());
                }
                // A redirect to a non-web scheme stops the chain here, so current stays at the
                // last http or https hop.
                if (!"https".equalsIgnoreCase(next.getScheme()) && !"http".equalsIgnoreCase(next.getScheme())) {
                    break;
                }
                current = next;
                // Each finished hop is closed and nulled so the finally block does not close it
                // twice; on a break or an exception, finally closes the one still open.
                connection.disconnect();
                connection = null;
            }
        } catch (IOException | RuntimeException exception) {
            // Hops accepted before the error are kept, and current is still host-checked below.
            LinkAutomationDiagnostics.record(app, "short_link_expand_failed", source.toString(),
                    exception.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        String host = current.getHost() == null ? "" : current.getHost().toLowerCase(Locale.ROOT);
        boolean allowed = "b23.tv".equals(host) || "bilibili.com".equals(host) || host.endsWith(".bilibili.com");
        if (!allowed) {
            LinkAutomationDiagnostics.record(app, "short_link_expand_rejected", source.toString(),
                    "host=" + host);
            return source;
        }
        // Only logs when expansion actually changed the link.
        if (!current.equals(source)) {
            LinkAutomationDiagnostics.record(app, "short_link_expanded", current.toString(), "source=b23.tv");
        }
        return current;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
     * context rather than an activity; diagnostics record the URI before the catalog rewrite, and
     * any failure, such as no activity in the target matching the intent, falls back with the
     * original URI.
     */
    private static void launchFromApp(
            Context app,
            Uri uri,
            String targetPackage,
            String source,
            Completion completion
    ) {
        try {
            Uri launchUri = FluidCloudRuleCatalog.rewriteForTarget(uri, targetPackage);
            Intent intent = new Intent(Intent.ACTION_VIEW, launchUri);
            intent.setPackage(targetPackage);
            if (!uri.equals(launchUri)) {
                LinkAutomationDiagnostics.record(app, "rule_rewrite", uri.toString(),
                        "target=" + targetPackage + " source=fluid_catalog");
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            app.startActivity(intent);
            LinkAutomationDiagnostics.record(app, "open_ok", uri.toString(),
                    "target=" + targetPackage + " source=" + source);
            finish(completion);
        } catch (Throwable throwable) {
            LinkAutomationDiagnostics.record(app, "open_failed", uri.toString(),
                    throwable.getClass().getSimpleName() + " target=" + targetPackage);
            fallback(app, uri, source, completion);
        }
    }

    /**
     * The fallback intent sets no package, so the system picks a handler, and it is tried only
     * when browser fallback is enabled; its failure is logged and swallowed, and finish runs in
     * every case.
     */
    private static void fallback(Context app, Uri uri, String source, Completion completion) {
        if (LinkAutomationConfig.isBrowserFallbackEnabled(app)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                app.startActivity(intent);
                LinkAutomationDiagnostics.record(app, "fallback", uri.toString(), "browser source=" + source);
            } catch (Throwable throwable) {
                LinkAutomationDiagnostics.record(app, "fail", uri.toString(),
                        "FALLBACK=" + throwable.getClass().getSimpleName());
            }
        }
        finish(completion);
    }

    private static Uri parseWebUri(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl) || rawUrl.length() > 8192) {
            return null;
        }
        try {
            Uri uri = Uri.parse(rawUrl.trim());
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) {
                return null;
            }
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }
            return uri;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Candidates come from CustomSchemeTargetResolver for the URI's scheme and host, with the host
     * rules for sourcePackage, and the first one installed for this user wins, so candidate order
     * sets priority; null if none qualifies.
     */
    private static String resolveTarget(Context app, Uri uri, String sourcePackage) {
        for (String candidate : CustomSchemeTargetResolver.findTargetPackagesForUri(
                uri.getScheme(),
                uri.getHost(),
                RuleConfigRepository.effectiveHostCandidates(app, sourcePackage)
        )) {
            if (isInstalled(getApplicationInfo(app, candidate))) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isInstalled(ApplicationInfo applicationInfo) {
        return applicationInfo != null
                && (applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
    }

    private static ApplicationInfo getApplicationInfo(Context app, String packageName) {
        try {
            // These flags let disabled packages and uninstalled packages that still have data
            // return info, so callers check FLAG_INSTALLED and the enabled state themselves; any
            // failure, including an unknown package, gives null.
            int flags = PackageManager.GET_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES;
            return app.getPackageManager().getApplicationInfo(packageName, flags);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void finish(Completion completion) {
        // A null completion is allowed and simply skipped.
        if (completion != null) {
            completion.onFinished();
        }
    }
}
