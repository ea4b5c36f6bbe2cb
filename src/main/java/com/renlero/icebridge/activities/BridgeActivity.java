/*
 * Routes an incoming link or intent to another app that may be disabled, enabling that app through
 * the engine from EngineManager before launching it. onCreate picks one of three paths from the
 * launching intent's extras: the interactive chooser path (start, then bridge, then start with a
 * ResolveInfo), the auto path in autoBridge, and the native path in nativeAutoBridge. The native
 * path checks its payload, draws the source and target icons, enables the target if needed and
 * then opens the link, replays a payment SDK intent or replays the original intent. Two
 * AtomicBoolean fields make sure the native path runs once per instance and that only one terminal
 * action fires.
 */
package com.renlero.icebridge.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renlero.about.utils.DisplayUtil;
import com.renlero.icebridge.R;
import com.renlero.icebridge.adapters.GridChooseResolveInfoAdapter;
import com.renlero.icebridge.android16.PaymentSdkBridgeResolver;
import com.renlero.icebridge.automation.FluidCloudRuleCatalog;
import com.renlero.icebridge.automation.LinkAutomationConfig;
import com.renlero.icebridge.automation.LinkAutomationDiagnostics;
import com.renlero.icebridge.dividers.SpacesItemDecoration;
import com.renlero.icebridge.engines.BaseEngine;
import com.renlero.icebridge.engines.EngineManager;
import com.renlero.icebridge.utils.BridgeUtil;
import com.renlero.icebridge.utils.RecentTaskVisibility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BridgeActivity extends BaseActivity {
    public static final String TAG = "Bridge";
    /**
     * Read only in onCreate, where it picks between start and the two automatic paths;
     * EXTRA_NATIVE_AUTO_BRIDGED counts only when this flag is also true.
     */
    private static final String EXTRA_AUTO_BRIDGED = "auto_bridged";
    private static final String EXTRA_NATIVE_AUTO_BRIDGED = "native_auto_bridged";
    /**
     * These four keys are read only by nativeAutoBridge and its validation;
     * EXTRA_NATIVE_BRIDGE_SOURCE holds the source tag that isValidNativeBridgePayload compares
     * against fixed strings.
     */
    private static final String EXTRA_NATIVE_DIRECT_INTENT = "native_direct_intent";
    private static final String EXTRA_NATIVE_PREWARM_ONLY = "native_prewarm_only";
    private static final String EXTRA_NATIVE_LINK_URL = "native_link_url";
    private static final String EXTRA_NATIVE_BRIDGE_SOURCE = "native_bridge_source";
    /**
     * The target package and original intent keys are shared by autoBridge and nativeAutoBridge;
     * EXTRA_PLAY_STORE is read only by autoBridge.
     */
    private static final String EXTRA_TARGET_PACKAGE = "target_package";
    private static final String EXTRA_PLAY_STORE = "play_store";
    private static final String EXTRA_ORIGINAL_INTENT = "original_intent";

    /**
     * Set at the top of start, nativeAutoBridge and autoBridge; bridge and start(Intent,
     * ResolveInfo) never fetch it themselves and rely on start() having set it.
     */
    private BaseEngine mEngine;

    /**
     * The chooser path needs the engine permission before it can enable anything, so bridge runs
     * either at once or from the permission callback; a denied request shows a toast and closes
     * the activity.
     */
    private void start() {
        mEngine = EngineManager.getEngine(this);
        if (mEngine.checkPermission() != PackageManager.PERMISSION_GRANTED) {
            mEngine.requestPermission(new BaseEngine.Callback() {
                @Override
                public void onSuccess() {
                    bridge();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(BridgeActivity.this, R.string.request_permission_failure, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
            });
        } else {
            bridge();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BridgeUtil is initialised before any path runs, and recents visibility comes from
        // LinkAutomationConfig, so the task can be hidden before any dialog or launch.
        BridgeUtil.init(this);
        RecentTaskVisibility.apply(this, LinkAutomationConfig.isBridgeHiddenFromRecents(this));
        // Without EXTRA_AUTO_BRIDGED the activity always takes the interactive path, even if the
        // native flag is present.
        if (getIntent().getBooleanExtra(EXTRA_AUTO_BRIDGED, false)) {
            if (getIntent().getBooleanExtra(EXTRA_NATIVE_AUTO_BRIDGED, false)) {
                nativeAutoBridge();
            } else {
                autoBridge();
            }
        } else {
            start();
        }
    }

    /**
     * Per-instance guard: the first nativeAutoBridge call flips it to true and any later call on
     * the same instance logs a duplicate and removes the task.
     */
    private final AtomicBoolean nativeBridgeStarted = new AtomicBoolean(false);
    /**
     * Claimed by whichever terminal action comes first (launch, source replay or SDK replay), so a
     * late callback cannot start a second activity.
     */
    private final AtomicBoolean nativeBridgeTerminal = new AtomicBoolean(false);

    private void nativeAutoBridge() {
        if (!nativeBridgeStarted.compareAndSet(false, true)) {
            LinkAutomationDiagnostics.record(this, "native_bridge_duplicate", null, "lifecycle_or_callback");
            finishBridgeTask();
            return;
        }

        String targetPkg = getIntent().getStringExtra(EXTRA_TARGET_PACKAGE);
        String linkUrl = getIntent().getStringExtra(EXTRA_NATIVE_LINK_URL);
        Intent sourceIntent = getIntent().getParcelableExtra(EXTRA_ORIGINAL_INTENT);
        boolean directIntent = getIntent().getBooleanExtra(EXTRA_NATIVE_DIRECT_INTENT, false);
        boolean prewarmOnly = getIntent().getBooleanExtra(EXTRA_NATIVE_PREWARM_ONLY, false);
        String bridgeSource = getIntent().getStringExtra(EXTRA_NATIVE_BRIDGE_SOURCE);
        mEngine = EngineManager.getEngine(this);
        // All three extras must be present even when prewarmOnly is set; linkUrl is required here
        // although the prewarm check never looks at it.
        if (targetPkg == null || linkUrl == null || sourceIntent == null) {
            LinkAutomationDiagnostics.record(this, "native_bridge_fail", linkUrl, "INVALID_PAYLOAD");
            finishBridgeTask();
            return;
        }
        // A rejected payload is replayed only for a non-prewarm request whose source passes
        // isSafeNativeFallbackSource; for example a clipboard tag whose intent names a component
        // is closed instead. replaySourceIntent claims the terminal action first.
        if (!isValidNativeBridgePayload(targetPkg, linkUrl, sourceIntent, directIntent, prewarmOnly, bridgeSource)) {
            LinkAutomationDiagnostics.record(this, "native_boundary_rejected", linkUrl,
                    "target=" + targetPkg + " source=" + (bridgeSource == null ? "unknown" : bridgeSource)
                            + " prewarm=" + prewarmOnly);
            if (!prewarmOnly && isSafeNativeFallbackSource(sourceIntent, bridgeSource)) {
                replaySourceIntent(sourceIntent);
            } else {
                finishBridgeTask();
            }
            return;
        }

        LinkAutomationDiagnostics.record(this, "native_bridge", linkUrl,
                "target=" + targetPkg + " source=" + (bridgeSource == null ? "unknown" : bridgeSource)
                        + " prewarm=" + prewarmOnly);
        // Icons are drawn before any enabling so the layout shows the source and target while the
        // engine works.
        updateNativeBridgeIcons(sourceIntent, targetPkg);

        // An already enabled target skips the engine and its permission check entirely.
        if (isTargetEnabled(targetPkg)) {
            // Prewarm requests never open the link; they resend the caller's SDK intent once the
            // target is enabled.
            if (prewarmOnly) {
                LinkAutomationDiagnostics.record(this, "payment_sdk_replay", linkUrl,
                        "target=" + targetPkg + " source=" + (bridgeSource == null ? "unknown" : bridgeSource)
                                + " already_enabled=true");
                replayPaymentSdkIntent(sourceIntent);
                return;
            }
            launchNativeTarget(targetPkg, linkUrl, sourceIntent, directIntent);
        } else {
            // Built as a Runnable so the same enable-then-launch step can run either at once or
            // from the permission callback; an enable failure falls back to replaying the original
            // intent.
            Runnable thawAndLaunch = () -> mEngine.setEnabled(targetPkg, true, new BaseEngine.Callback() {
                @Override public void onSuccess() {
                    LinkAutomationDiagnostics.record(BridgeActivity.this, "native_thaw_ok", linkUrl,
                            "target=" + targetPkg);
                    if (prewarmOnly) {
                        LinkAutomationDiagnostics.record(BridgeActivity.this, "payment_sdk_replay", linkUrl,
                                "target=" + targetPkg + " source="
                                        + (bridgeSource == null ? "unknown" : bridgeSource));
                        replayPaymentSdkIntent(sourceIntent);
                    } else {
                        launchNativeTarget(targetPkg, linkUrl, sourceIntent, directIntent);
                    }
                }
                @Override public void onFailure() {
                    LinkAutomationDiagnostics.record(BridgeActivity.this, "native_bridge_fail", linkUrl,
                            "THAW_FAILED target=" + targetPkg);
                    LinkAutomationDiagnostics.record(BridgeActivity.this, "native_thaw_fail_fallback", linkUrl,
                            "target=" + targetPkg);
                    replaySourceIntent(sourceIntent);
                }
            });

            // A denied permission also falls back to replaying the original intent, after logging
            // two diagnostics.
            if (mEngine.checkPermission() == PackageManager.PERMISSION_GRANTED) {
                thawAndLaunch.run();
            } else {
                mEngine.requestPermission(new BaseEngine.Callback() {
                    @Override public void onSuccess() { thawAndLaunch.run(); }
                    @Override public void onFailure() {
                        LinkAutomationDiagnostics.record(BridgeActivity.this, "native_bridge_fail", linkUrl,
                                "PERMISSION_DENIED target=" + targetPkg);
                        LinkAutomationDiagnostics.record(BridgeActivity.this, "native_permission_denied_fallback",
                                linkUrl, "target=" + targetPkg);
                        replaySourceIntent(sourceIntent);
                    }
                });
            }
        }
    }

    /**
     * Checks run in order: the target must be a well-formed package name, not this app and
     * installed for the user; the source tag must be non-blank; prewarm requests are decided by
     * canReplayPaymentSdkIntent alone, with no URL checks. Otherwise the tag must be supported,
     * the URL must parse with a scheme, and then either the direct rule or the http/https rules
     * with per-source checks apply.
     */
    private boolean isValidNativeBridgePayload(String targetPackage, String linkUrl, Intent sourceIntent,
                                               boolean directIntent, boolean prewarmOnly, String bridgeSource) {
        if (!isValidPackageName(targetPackage) || getPackageName().equals(targetPackage)
                || !isKnownPackage(targetPackage) || sourceIntent == null) {
            return false;
        }
        if (bridgeSource == null || bridgeSource.trim().isEmpty()) {
            return false;
        }
        if (prewarmOnly) {
            return canReplayPaymentSdkIntent(targetPackage, bridgeSource, sourceIntent);
        }
        if (!isSupportedNativeSource(bridgeSource)) {
            return false;
        }
        Uri uri;
        try {
            // Any parse failure counts as an invalid payload rather than being thrown up to
            // nativeAutoBridge.
            uri = Uri.parse(linkUrl);
        } catch (Throwable ignore) {
            return false;
        }
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null) {
            return false;
        }
        if (directIntent) {
            return !"http".equalsIgnoreCase(scheme)
                    && !"https".equalsIgnoreCase(scheme)
                    && "custom_scheme".equals(bridgeSource);
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        if (uri.getHost() == null || uri.getHost().trim().isEmpty()) {
            return false;
        }
        // A clipboard source must be implicit, with neither a component nor a package set.
        if ("clipboard".equals(bridgeSource)) {
            return sourceIntent.getComponent() == null && sourceIntent.getPackage() == null;
        }
        // These two tags pass only when the source intent names exactly the hard-coded package and
        // activity class.
        if ("wechat_webview".equals(bridgeSource)) {
            return hasSourceComponent(sourceIntent, "com.tencent.mm",
                    "com.tencent.mm.plugin.webview.ui.tools.MMWebViewUI");
        }
        if ("qq_browser".equals(bridgeSource)) {
            return hasSourceComponent(sourceIntent, "com.tencent.mobileqq",
                    "com.tencent.mobileqq.activity.QQBrowserActivity");
        }
        // Among the remaining tags, only custom_scheme is accepted for a web URL.
        return "custom_scheme".equals(bridgeSource);
    }

    /**
     * Accepts only the hard-coded target package with the alipay_h5_sdk tag and an explicit source
     * component; PaymentSdkBridgeResolver then decides whether that component may be replayed.
     */
    private boolean canReplayPaymentSdkIntent(String targetPackage, String bridgeSource, Intent sourceIntent) {
        if (!"com.eg.android.AlipayGphone".equals(targetPackage) || !"alipay_h5_sdk".equals(bridgeSource)) {
            return false;
        }
        if (sourceIntent == null || sourceIntent.getComponent() == null) {
            return false;
        }
        ComponentName component = sourceIntent.getComponent();
        return PaymentSdkBridgeResolver.isReplayableSdkActivity(component.getPackageName(), component.getClassName());
    }

    /**
     * Decides whether a rejected payload may still replay its original intent: clipboard needs an
     * implicit intent, three other tags pass without a component check, and every other tag,
     * including the SDK tags, leads to closing the task.
     */
    private boolean isSafeNativeFallbackSource(Intent sourceIntent, String bridgeSource) {
        if (sourceIntent == null || bridgeSource == null) {
            return false;
        }
        if ("clipboard".equals(bridgeSource)) {
            return sourceIntent.getComponent() == null && sourceIntent.getPackage() == null;
        }
        return "wechat_webview".equals(bridgeSource)
                || "qq_browser".equals(bridgeSource)
                || "custom_scheme".equals(bridgeSource);
    }

    private boolean isSupportedNativeSource(String bridgeSource) {
        return "clipboard".equals(bridgeSource)
                || "wechat_webview".equals(bridgeSource)
                || "qq_browser".equals(bridgeSource)
                || "custom_scheme".equals(bridgeSource)
                || "alipay_direct".equals(bridgeSource);
    }

    /**
     * Needs an exact match on both package and class name; a null intent or an implicit intent
     * returns false.
     */
    private boolean hasSourceComponent(Intent sourceIntent, String packageName, String className) {
        ComponentName component = sourceIntent == null ? null : sourceIntent.getComponent();
        return component != null
                && packageName.equals(component.getPackageName())
                && className.equals(component.getClassName());
    }

    /**
     * GET_UNINSTALLED_PACKAGES lets the lookup see packages that are not installed for this user,
     * so FLAG_INSTALLED is then checked; any lookup error, such as NameNotFoundException, counts
     * as unknown.
     */
    private boolean isKnownPackage(String packageName) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return info != null && (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private boolean isValidPackageName(String packageName) {
        // Needs at least two dot-separated segments, each starting with a letter; for example
        // com.example.app passes, while example or 1com.x fails.
        return packageName != null && packageName.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    /**
     * findViewById may return null if the layout lacks these views, so each icon is optional; an
     * implicit source intent gets the default icon.
     */
    private void updateNativeBridgeIcons(Intent sourceIntent, String targetPackage) {
        ImageView sourceIcon = findViewById(R.id.bridge_source_icon);
        ImageView targetIcon = findViewById(R.id.bridge_target_icon);
        if (sourceIcon != null) {
            ComponentName component = sourceIntent == null ? null : sourceIntent.getComponent();
            sourceIcon.setImageDrawable(loadApplicationIcon(component == null ? null : component.getPackageName()));
        }
        if (targetIcon != null) {
            targetIcon.setImageDrawable(loadApplicationIcon(targetPackage));
        }
    }

    /**
     * GET_DISABLED_COMPONENTS lets a disabled target still supply its icon; a missing name, an app
     * not installed for the user or any error falls through to the system default app icon.
     */
    private Drawable loadApplicationIcon(String packageName) {
        try {
            if (packageName != null && !packageName.isEmpty()) {
                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                if (info != null && (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                    return info.loadIcon(getPackageManager());
                }
            }
        } catch (Throwable ignore) {
        }
        return getResources().getDrawable(android.R.drawable.sym_def_app_icon);
    }

    /**
     * Enabled is decided by the engine's isAppEnabled, not just by installation; any lookup error
     * returns false, which sends the caller down the enable path.
     */
    private boolean isTargetEnabled(String targetPkg) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(targetPkg,
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
            return info != null
                    && (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0
                    && mEngine.isAppEnabled(info);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Builds the outgoing intent, logs it, claims the terminal action and starts it; any exception
     * on the way falls back to replaying the original intent.
     */
    private void launchNativeTarget(String targetPkg, String linkUrl, Intent sourceIntent, boolean directIntent) {
        try {
            Intent targeted;
            // The direct branch keeps the source's action, categories and filtered extras, but
            // drops component and selector and pins the intent to the target package, with VIEW as
            // the default action.
            if (directIntent) {
                targeted = buildSanitizedIntent(sourceIntent, linkUrl);
                targeted.setComponent(null);
                targeted.setSelector(null);
                targeted.setPackage(targetPkg);
                if (targeted.getAction() == null) {
                    targeted.setAction(Intent.ACTION_VIEW);
                }
                if (linkUrl != null) {
                    targeted.setData(Uri.parse(linkUrl));
                }
            } else {
                // Web links may be rewritten for the target by FluidCloudRuleCatalog, and a
                // diagnostic is logged only when the rewritten URI differs from the original.
                Uri original = Uri.parse(linkUrl);
                Uri rewritten = FluidCloudRuleCatalog.rewriteForTarget(original, targetPkg);
                targeted = new Intent(Intent.ACTION_VIEW, rewritten);
                targeted.setPackage(targetPkg);
                targeted.addCategory(Intent.CATEGORY_BROWSABLE);
                if (!original.equals(rewritten)) {
                    LinkAutomationDiagnostics.record(this, "native_rule_rewrite", linkUrl,
                            "target=" + targetPkg + " source=fluid_catalog");
                }
            }
            // Task-placement flags copied from the source are cleared, so only the two flags added
            // next control where the target opens.
            targeted.setFlags(targeted.getFlags() & ~(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            targeted.addFlags(
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // Only web links are checked for a default-category handler in the target package; an
            // unresolved link replays the original intent instead of throwing from startActivity.
            if (!directIntent) {
                ResolveInfo resolve = getPackageManager().resolveActivity(targeted,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (resolve == null) {
                    LinkAutomationDiagnostics.record(this, "native_handoff_unresolved", linkUrl,
                            "target=" + targetPkg + " uri=" + targeted.getData());
                    replaySourceIntent(sourceIntent);
                    return;
                }
                LinkAutomationDiagnostics.record(this, "native_resolve_ok", linkUrl,
                        "target=" + targetPkg + " component=" + (resolve.activityInfo == null ? null
                                : new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name)));
            }
            // If another path already claimed the terminal action, this launch is dropped and the
            // task is only closed.
            if (!claimNativeBridgeTerminalAction()) {
                finishBridgeTask();
                return;
            }
            startActivity(targeted);
            LinkAutomationDiagnostics.record(this, "native_open_ok", linkUrl,
                    "target=" + targetPkg + " direct=" + directIntent);
            finishBridgeTask();
        } catch (Throwable e) {
            String message = e.getClass().getSimpleName();
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                String safeMessage = e.getMessage().replaceAll("https?://\\S+", "[url]");
                message += " " + safeMessage;
            }
            LinkAutomationDiagnostics.record(this, "native_open_fail", linkUrl,
                    message + " target=" + targetPkg);
            replaySourceIntentOwned(sourceIntent);
        }
    }

    /**
     * Claims the terminal action so a replay cannot follow a launch or another replay.
     */
    private void replaySourceIntent(Intent sourceIntent) {
        if (!claimNativeBridgeTerminalAction()) {
            finishBridgeTask();
            return;
        }
        replaySourceIntentOwned(sourceIntent);
    }

    /**
     * Starts the rebuilt original intent in a new task with CLEAR_TOP; a failed start is ignored
     * and the bridge task is closed either way.
     */
    private void replaySourceIntentOwned(Intent sourceIntent) {
        try {
            Intent recovered = buildSanitizedIntent(sourceIntent, null);
            recovered.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(recovered);
        } catch (Throwable ignore) {
        }
        finishBridgeTask();
    }

    /**
     * Unlike buildSanitizedIntent, this copies every extra through a Bundle copy, keeps the source
     * flags apart from the task flags, and adds FORWARD_RESULT so the result goes to whoever
     * started this activity. The log records only the shape of the intent. It ends with finish()
     * rather than finishAndRemoveTask.
     */
    private void replayPaymentSdkIntent(Intent sourceIntent) {
        if (sourceIntent == null) {
            finishBridgeTask();
            return;
        }
        if (!claimNativeBridgeTerminalAction()) {
            finishBridgeTask();
            return;
        }
        try {
            Intent targeted = new Intent();
            targeted.setAction(sourceIntent.getAction());
            setIntentDataAndType(targeted, sourceIntent.getData(), sourceIntent.getType());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                targeted.setIdentifier(sourceIntent.getIdentifier());
            }
            targeted.setComponent(sourceIntent.getComponent());
            targeted.setPackage(sourceIntent.getPackage());
            if (sourceIntent.getCategories() != null) {
                for (String category : sourceIntent.getCategories()) {
                    targeted.addCategory(category);
                }
            }
            Bundle sourceExtras = sourceIntent.getExtras();
            if (sourceExtras != null) {
                targeted.putExtras(new Bundle(sourceExtras));
            }
            targeted.setSelector(null);
            // For example source flags NEW_TASK plus SINGLE_TOP become SINGLE_TOP before
            // FORWARD_RESULT is added.
            targeted.setFlags(sourceIntent.getFlags()
                    & ~(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            targeted.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            LinkAutomationDiagnostics.record(this, "payment_sdk_replay_start", null,
                    "component=" + (targeted.getComponent() == null ? "none" : targeted.getComponent().flattenToShortString())
                            + " action=" + (targeted.getAction() == null ? "none" : "present")
                            + " data=" + (targeted.getData() == null ? "none" : targeted.getData().getScheme())
                            + " sourceFlags=0x" + Integer.toHexString(sourceIntent.getFlags())
                            + " replayFlags=0x" + Integer.toHexString(targeted.getFlags())
                            + " forwardResult=true"
                            + " extras=" + (sourceExtras == null ? 0 : sourceExtras.keySet().size()));
            startActivity(targeted);
            LinkAutomationDiagnostics.record(this, "payment_sdk_replay_dispatched", null,
                    "component=" + (targeted.getComponent() != null ? targeted.getComponent().flattenToShortString() : "none"));
            finish();
        } catch (Throwable e) {
            LinkAutomationDiagnostics.record(this, "payment_sdk_replay_fail", null, e.getClass().getSimpleName());
            // A failed SDK start falls back to the Owned replay, since the terminal action was
            // already claimed above.
            replaySourceIntentOwned(sourceIntent);
        }
    }

    /**
     * A null source gives a bare VIEW intent with the fallback data. Otherwise action, type,
     * identifier, component, package and categories are copied, a non-null fallbackDataUrl
     * replaces the source data, and extras go through copySafeExtras.
     */
    private Intent buildSanitizedIntent(Intent sourceIntent, String fallbackDataUrl) {
        Intent target = new Intent();
        if (sourceIntent == null) {
            target.setAction(Intent.ACTION_VIEW);
            if (fallbackDataUrl != null) {
                target.setData(Uri.parse(fallbackDataUrl));
            }
            return target;
        }

        target.setAction(sourceIntent.getAction());
        Uri resolvedData = fallbackDataUrl == null ? sourceIntent.getData() : Uri.parse(fallbackDataUrl);
        setIntentDataAndType(target, resolvedData, sourceIntent.getType());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            target.setIdentifier(sourceIntent.getIdentifier());
        }
        target.setComponent(sourceIntent.getComponent());
        target.setPackage(sourceIntent.getPackage());
        if (sourceIntent.getCategories() != null) {
            for (String category : sourceIntent.getCategories()) {
                target.addCategory(category);
            }
        }
        copySafeExtras(sourceIntent.getExtras(), target);
        return target;
    }

    /**
     * setData clears the type and setType clears the data, so setDataAndType is needed when both
     * are present.
     */
    private static void setIntentDataAndType(Intent target, Uri data, String type) {
        if (data != null && type != null) {
            target.setDataAndType(data, type);
        } else if (data != null) {
            target.setData(data);
        } else if (type != null) {
            target.setType(type);
        }
    }

    /**
     * Copies only strings, char sequences, boxed primitives and their arrays; Parcelable,
     * Serializable, Bundle and list values are dropped silently. String is tested before
     * CharSequence so plain strings keep their String type. An exception halfway leaves the extras
     * copied so far.
     */
    private void copySafeExtras(Bundle source, Intent target) {
        if (source == null || target == null) {
            return;
        }
        try {
            for (String key : source.keySet()) {
                Object value = source.get(key);
                if (value instanceof String) {
                    target.putExtra(key, (String) value);
                } else if (value instanceof CharSequence) {
                    target.putExtra(key, (CharSequence) value);
                } else if (value instanceof Boolean) {
                    target.putExtra(key, (Boolean) value);
                } else if (value instanceof Byte) {
                    target.putExtra(key, (Byte) value);
                } else if (value instanceof Character) {
                    target.putExtra(key, (Character) value);
                } else if (value instanceof Double) {
                    target.putExtra(key, (Double) value);
                } else if (value instanceof Float) {
                    target.putExtra(key, (Float) value);
                } else if (value instanceof Integer) {
                    target.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    target.putExtra(key, (Long) value);
                } else if (value instanceof Short) {
                    target.putExtra(key, (Short) value);
                } else if (value instanceof boolean[]) {
                    target.putExtra(key, (boolean[]) value);
                } else if (value instanceof byte[]) {
                    target.putExtra(key, (byte[]) value);
                } else if (value instanceof char[]) {
                    target.putExtra(key, (char[]) value);
                } else if (value instanceof double[]) {
                    target.putExtra(key, (double[]) value);
                } else if (value instanceof float[]) {
                    target.putExtra(key, (float[]) value);
                } else if (value instanceof int[]) {
                    target.putExtra(key, (int[]) value);
                } else if (value instanceof long[]) {
                    target.putExtra(key, (long[]) value);
                } else if (value instanceof short[]) {
                    target.putExtra(key, (short[]) value);
                } else if (value instanceof String[]) {
                    target.putExtra(key, (String[]) value);
                } else if (value instanceof CharSequence[]) {
                    target.putExtra(key, (CharSequence[]) value);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns true only to the first caller; every later caller gets false.
     */
    private boolean claimNativeBridgeTerminalAction() {
        return nativeBridgeTerminal.compareAndSet(false, true);
    }

    /**
     * True when either the explicit component or the package names this app; autoBridge uses it to
     * avoid launching back into itself.
     */
    private boolean targetsOwnPackage(Intent intent) {
        ComponentName component = intent.getComponent();
        return (component != null && getPackageName().equals(component.getPackageName()))
                || getPackageName().equals(intent.getPackage());
    }

    /**
     * finishAndRemoveTask also removes this task from recents, unlike finish().
     */
    private void finishBridgeTask() {
        finishAndRemoveTask();
    }

    /**
     * The auto path checks only package syntax and self-targeting, not source tags or
     * installation; the original intent is rebuilt with filtered extras before the engine enables
     * the target.
     */
    private void autoBridge() {
        String targetPkg = getIntent().getStringExtra(EXTRA_TARGET_PACKAGE);
        Intent original = getIntent().getParcelableExtra(EXTRA_ORIGINAL_INTENT);
        mEngine = EngineManager.getEngine(this);
        if (targetPkg == null || original == null) {
            finish();
            return;
        }
        Intent rebuilt = buildSanitizedIntent(original, null);
        if (!isValidPackageName(targetPkg) || getPackageName().equals(targetPkg)
                || targetsOwnPackage(rebuilt)) {
            finish();
            return;
        }
        Runnable thawAndLaunch = () -> mEngine.setEnabled(targetPkg, true, new BaseEngine.Callback() {
            @Override public void onSuccess() {
                Intent bridged = rebuilt;
                // With EXTRA_PLAY_STORE the target's launcher intent is used instead of the
                // rebuilt intent, but only when one exists.
                if (getIntent().getBooleanExtra(EXTRA_PLAY_STORE, false)) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(targetPkg);
                    if (launchIntent != null) bridged = launchIntent;
                }
                bridged.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(bridged);
                finish();
            }
            @Override public void onFailure() { finish(); }
        });
        if (mEngine.checkPermission() == PackageManager.PERMISSION_GRANTED) {
            thawAndLaunch.run();
        } else {
            mEngine.requestPermission(new BaseEngine.Callback() {
                @Override public void onSuccess() { thawAndLaunch.run(); }
                @Override public void onFailure() { finish(); }
            });
        }
    }

    /**
     * Needs a scheme on the launching intent. Matching activities are split into those the engine
     * reports disabled and those it reports enabled. None shows a toast, one launches at once, and
     * more show a grid chooser.
     */
    private void bridge() {
        Intent intent = getIntent();
        if (intent.getScheme() == null) {
            finish();
            return;
        }
        // Clears the component so the query finds handlers other than this activity; start later
        // sets an explicit component on the same intent.
        intent.setComponent(null);
        List<ResolveInfo> rawList = getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS);
        List<ResolveInfo> resolveInfoList = new ArrayList<>();
        List<ResolveInfo> enabledAppInfoList = new ArrayList<>();
        for (ResolveInfo info : rawList) {
            if (info.activityInfo == null) {
                continue;
            }
            // Excludes this app's own handlers, comparing package names case-insensitively.
            if (info.activityInfo.packageName.equalsIgnoreCase(getPackageName())) {
                continue;
            }
            if (mEngine.isAppEnabled(info.activityInfo.applicationInfo)) {
                enabledAppInfoList.add(info);
            } else {
                resolveInfoList.add(info);
            }
        }
        // The show_enable_app preference defaults to true and appends enabled apps after the
        // disabled ones, so disabled apps always come first.
        if (getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("show_enable_app", true)) {
            resolveInfoList.addAll(enabledAppInfoList);
        }
        if (resolveInfoList.size() == 0) {
            Toast.makeText(this, R.string.no_apps_for_bridge, Toast.LENGTH_SHORT).show();
            finish();
        } else if (resolveInfoList.size() == 1) {
            start(intent, resolveInfoList.get(0));
        } else {
            RecyclerView rv = new RecyclerView(this);
            rv.addItemDecoration(new SpacesItemDecoration(DisplayUtil.dp2px(this, 8)));
            // 禁用列表动画
            rv.getItemAnimator().setAddDuration(0);
            rv.getItemAnimator().setChangeDuration(0);
            rv.getItemAnimator().setMoveDuration(0);
            rv.getItemAnimator().setRemoveDuration(0);
            ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
            rv.setLayoutManager(new GridLayoutManager(this, getSpanCount(resolveInfoList.size())));
            GridChooseResolveInfoAdapter adapter = new GridChooseResolveInfoAdapter(this,
                    resolveInfoList);
            rv.setAdapter(adapter);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_select_apps)
                    .setView(rv)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_sure, (dialog, i) -> {
                        // The adapter's selected position is used directly as an index into the
                        // same list the adapter was built from.
                        int position = adapter.getSelectedPosition();
                        start(intent, resolveInfoList.get(position));
                    })
                    .show();
        }
    }

    /**
     * Enables the chosen package and only then makes the intent explicit and starts it; an enable
     * failure closes the activity without a message.
     */
    private void start(Intent intent, ResolveInfo info) {
        mEngine.setEnabled(info.activityInfo.packageName, true, new BaseEngine.Callback() {
            @Override
            public void onSuccess() {
                intent.setComponent(
                        new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure() {
                finish();
            }
        });
    }

    /**
     * Caps the grid at three columns: 1 item gives 1, 2 give 2, and 5 give 3.
     */
    private int getSpanCount(int size) {
        if (size < 2) {
            return 1;
        } else if (size == 2) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    protected int getLayoutId() {
        // The layout holds the bridge_source_icon and bridge_target_icon views that
        // updateNativeBridgeIcons fills when they are present.
        return R.layout.activity_bridge;
    }
}
