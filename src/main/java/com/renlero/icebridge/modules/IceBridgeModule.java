/*
 * Runs in system_server as an Xposed module and reroutes starts of links whose target app is
 * frozen. It either swaps the start for the app's BridgeActivity or sends a recovery broadcast
 * followed by a delayed system launch. Settings arrive as an immutable RecoveryConfiguration
 * snapshot, fetched from the app's content provider every minute on one worker HandlerThread;
 * every hook reads that single volatile snapshot. The activity-start interceptor, the
 * ActivityStarter.execute hook, the resolveIntent observer and the clipboard hook each derive a
 * target package. They then share ConcurrentHashMap ledgers that suppress duplicates within short
 * windows and use replay tokens to let the bridge's own replays through. onSystemServerStarting
 * must run before any of this, because it creates the package-state probe and the worker handler
 * that the scheduling methods need.
 */
package com.renlero.icebridge.modules;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.renlero.icebridge.BuildConfig;
import com.renlero.icebridge.SystemServerConfigContract;
import com.renlero.icebridge.android16.AtmsSignatureResolver;
import com.renlero.icebridge.android16.CapabilityProbe;
import com.renlero.icebridge.android16.CustomSchemeTargetResolver;
import com.renlero.icebridge.android16.IntentUrlExtractor;
import com.renlero.icebridge.android16.LaunchRecoveryPolicy;
import com.renlero.icebridge.android16.NativeActivityLinkCapture;
import com.renlero.icebridge.android16.NativeBridgePolicy;
import com.renlero.icebridge.android16.PaymentSdkBridgeResolver;
import com.renlero.icebridge.android16.SystemServerPackageStateProbe;
import com.renlero.icebridge.automation.OnlineLinkRuleRepository;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Hook lambdas and the single worker thread share this instance's state. For that reason the
 * single-value fields are volatile and every timestamp ledger is a ConcurrentHashMap.
 */
public final class IceBridgeModule extends XposedModule {
    private static final String TAG = "IceBridge";
    /**
     * The module's own application id. It names the package of the bridge activity and both
     * receivers, and it is rejected as a link target so that a bridge never points back at itself.
     */
    private static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
    private static final String RECOVERY_RECEIVER = "com.renlero.icebridge.receivers.LinkRecoveryReceiver";
    private static final String ACTION_RECOVER_LINK = PACKAGE_NAME + ".action.RECOVER_LINK";
    private static final String NATIVE_LINK_RECEIVER = "com.renlero.icebridge.receivers.NativeLinkReceiver";
    private static final String ACTION_NATIVE_LINK_CAPTURED = PACKAGE_NAME + ".action.NATIVE_LINK_CAPTURED";
    private static final String EXTRA_ORIGINAL_INTENT = "original_intent";
    private static final String EXTRA_PLAY_STORE = "play_store";
    private static final String EXTRA_AUTO_OPEN = "auto_open";
    private static final String EXTRA_SOURCE_PACKAGE = "source_package";
    private static final String EXTRA_SOURCE_ACTIVITY = "source_activity";
    private static final String EXTRA_TARGET_PACKAGE = "target_package";
    private static final String EXTRA_AUTO_BRIDGED = "auto_bridged";
    private static final String EXTRA_NATIVE_AUTO_BRIDGED = "native_auto_bridged";
    private static final String EXTRA_NATIVE_DIRECT_INTENT = "native_direct_intent";
    private static final String EXTRA_NATIVE_PREWARM_ONLY = "native_prewarm_only";
    private static final String EXTRA_NATIVE_BRIDGE_SOURCE = "native_bridge_source";
    private static final String EXTRA_NATIVE_LINK_URL = "native_link_url";
    private static final String EXTRA_NATIVE_REPLAY_TOKEN = "native_replay_token";
    private static final String EXTRA_SOURCE = "source";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_CAPTURED_AT = "captured_at";
    private static final String CHROME_PACKAGE = "com.android.chrome";
    /**
     * Needs at least two dot-separated segments, each starting with a letter. For example
     * "com.example.app" matches, while "example" and "1com.example" do not. This pattern filters
     * both bridge targets and store-link ids.
     */
    private static final Pattern PACKAGE_NAME_PATTERN =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * Sentinel for a user that could not be determined. Every path that needs a user compares
     * against it and then skips, logs, or passes the intent through unchanged.
     */
    private static final int UNKNOWN_USER_ID = -10000;
    /**
     * All windows below are compared against SystemClock.elapsedRealtime differences, so changes
     * to the wall clock cannot stretch or shrink them.
     */
    private static final long RECOVERY_DEDUPLICATION_MILLIS = 4_000L;
    private static final long CONFIG_RETRY_INTERVAL_MILLIS = 30_000L;
    private static final long FROZEN_CACHE_REFRESH_MILLIS = 60_000L;
    /**
     * Gap between posting the recovery broadcast and posting the system launch of the target on
     * the same worker. The broadcast is therefore always sent first.
     */
    private static final long SYSTEM_AUTO_OPEN_DELAY_MILLIS = 900L;
    private static final long CLIPBOARD_EVENT_DEDUPLICATION_MILLIS = 250L;
    /**
     * Also serves as the lifetime of a remembered bridge replacement. A second claim for the same
     * link within this span is suppressed.
     */
    private static final long NATIVE_BRIDGE_DEDUPLICATION_MILLIS = 1_500L;
    /**
     * How long a native bridge claim makes the legacy frozen-link recovery path stand down for the
     * same url and target.
     */
    private static final long NATIVE_BRIDGE_HANDOFF_MILLIS = 4_000L;
    /**
     * A replay token is honoured for 15 s after creation. A token created at elapsed 10000 is
     * accepted until 24999 and refused from 25000 on.
     */
    private static final long REPLAY_TOKEN_WINDOW_MILLIS = 15_000L;
    /**
     * Upper bound on live replay tokens. pruneReplayTokens evicts entries until fewer than this
     * remain, before each new token is stored.
     */
    private static final int MAX_REPLAY_TOKENS = 256;

    private volatile boolean chromeHookInstalled;
    private volatile boolean clipboardHookInstalled;
    /**
     * Starts as unavailable with status "not-loaded", so every feature gate reads false and all
     * intents pass through until the first provider load succeeds.
     */
    private volatile RecoveryConfiguration recoveryConfiguration = RecoveryConfiguration.unavailable("not-loaded");
    private volatile SystemServerPackageStateProbe packageStateProbe;
    private volatile HandlerThread systemWorkerThread;
    private volatile Handler systemHandler;
    /**
     * These three counters serve only throttling and logging in refreshRecoveryConfiguration. The
     * attempt time limits non-forced retries to one per 30 s.
     */
    private volatile long lastRecoveryConfigurationAttemptMillis;
    private volatile long lastSuccessfulRecoveryConfigurationMillis;
    private volatile int recoveryConfigurationFailureCount;
    /**
     * Maps "user:source:target:url" to the time a frozen-link recovery was queued. An entry lives
     * until its worker task finishes.
     */
    private final ConcurrentHashMap<String, Long> pendingRecoveries = new ConcurrentHashMap<>();
    /**
     * Maps replay token to its absolute expiry in elapsedRealtime. A token is added when a bridge
     * is built and only removed by pruning.
     */
    private final ConcurrentHashMap<String, Long> replayTokens = new ConcurrentHashMap<>();
    /**
     * Maps "user:clipboardText" to the time an observation was queued, so that one copy seen by
     * several hooked clipboard methods is handled once.
     */
    private final ConcurrentHashMap<String, Long> clipboardEvents = new ConcurrentHashMap<>();
    /**
     * Maps "url|target|sourcePackage|sourceActivity" to the time of the last successful bridge
     * claim. Used as a compare-and-set ledger.
     */
    private final ConcurrentHashMap<String, Long> nativeBridgeTransactions = new ConcurrentHashMap<>();
    /**
     * Maps "url|target" to the time a native bridge was built. The legacy recovery path reads it
     * to avoid acting twice on one link.
     */
    private final ConcurrentHashMap<String, Long> nativeBridgeHandoffs = new ConcurrentHashMap<>();
    /**
     * Keyed by sourceFingerprint of the intercepted intent. Lets the ActivityStarter hook reuse a
     * bridge the interceptor built for an identical intent.
     */
    private final ConcurrentHashMap<String, NativeBridgeReplacement> nativeBridgeReplacements =
            new ConcurrentHashMap<>();
    /**
     * Reflective handles into ActivityStarter's request object. They are set once before the
     * execute hook is registered and read inside its lambda.
     */
    private volatile Field activityStarterRequestField;
    private volatile Field activityStarterIntentField;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Only logs. Every hook is installed from onSystemServerStarting or onPackageReady, never
        // from here.
        if (param.isSystemServer()) {
            log(Log.INFO, TAG, "system_server module loaded: " + CapabilityProbe.fingerprint());
        } else {
            log(Log.WARN, TAG, "module loaded outside system_server: " + param.getProcessName());
        }
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        // The probe and the worker must exist before any hook is installed, because a hook can
        // fire at once and its scheduling methods return silently without a handler.
        packageStateProbe = SystemServerPackageStateProbe.create();
        ensureSystemWorker();
        // The first configuration load runs 2 s later on the worker, and then once a minute.
        scheduleRecoveryConfigurationRefresh(2_000L);
        log(Log.INFO, TAG, "package-state capability: " + packageStateProbe.getCapability());
        installActivityStartInterceptorHook(param.getClassLoader());
        installActivityStarterExecuteHook(param.getClassLoader());
        installSystemClipboardHook(param.getClassLoader());
        installAndroid16ObservationHook(param.getClassLoader());
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Only the module's own app process receives the activation hook; every other package is
        // ignored.
        if (PACKAGE_NAME.equals(param.getPackageName())) {
            installActivationHook(param.getClassLoader());
        }
    }

    private void installActivityStartInterceptorHook(ClassLoader systemClassLoader) {
        // A null resolution means this platform's interceptor signature is unknown. The feature is
        // then simply absent, and the other hooks are still installed.
        AtmsSignatureResolver.ResolvedMethod interceptor =
                AtmsSignatureResolver.resolveActivityStartInterceptor(systemClassLoader);
        if (interceptor == null) {
            log(Log.WARN, TAG, "global auto-open unavailable: ActivityStartInterceptor signature not found");
            return;
        }
        hook(interceptor.method)
                .setId("icebridge:global-auto-open")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Argument 0 must be an Intent. Anything else, including null, makes the hook
                    // proceed with the original arguments.
                    Intent intent = chain.getArg(0) instanceof Intent ? (Intent) chain.getArg(0) : null;
                    // A payment-SDK prewarm intent is handled only by thawing its package. The
                    // original start then proceeds untouched and no bridge is built for it.
                    if (intent == null
                            || thawPaymentPackageAndPassThrough(intent, userIdFromActivityStartInterceptor(
                            chain.getThisObject(), chain.getArgs().toArray()))) {
                        return chain.proceed();
                    }
                    // The native bridge is tried first. The frozen-package global bridge is tried
                    // only when the native path declines, and it needs a known user.
                    Intent bridge = buildNativeAutoOpenBridge(intent, "interceptor");
                    if (bridge == null) {
                        bridge = buildGlobalAutoOpenBridge(intent, userIdFromActivityStartInterceptor(
                                chain.getThisObject(), chain.getArgs().toArray()));
                    }
                    if (bridge != null) {
                        log(Log.INFO, TAG, "native link redirected: target=" + bridge.getStringExtra(EXTRA_TARGET_PACKAGE));
                        Object[] arguments = chain.getArgs().toArray();
                        // A fresh copy goes to the system. A native bridge object was also stored
                        // as a replacement by rememberNativeBridgeReplacement, so the two must not
                        // share one mutable Intent.
                        arguments[0] = new Intent(bridge);
                        // Only argument 0 changes; the receiver object and the remaining
                        // interceptor arguments go through as the system passed them.
                        return chain.proceedWith(chain.getThisObject(), arguments);
                    }
                    return chain.proceed();
                });
        log(Log.INFO, TAG, "global auto-open hook installed: " + interceptor.description);
    }

    private void installActivityStarterExecuteHook(ClassLoader systemClassLoader) {
        // This hook is a second place where the same start can be rewritten, reading the Intent
        // out of ActivityStarter's request object rather than from method arguments.
        AtmsSignatureResolver.ResolvedMethod execute =
                AtmsSignatureResolver.resolveActivityStarterExecute(systemClassLoader);
        if (execute == null) {
            log(Log.WARN, TAG, "global auto-open fallback unavailable: ActivityStarter.execute not found");
            return;
        }
        try {
            // findField walks superclasses, so a field declared on a parent of the starter or
            // request class is found too.
            Field request = findField(execute.method.getDeclaringClass(), "mRequest");
            if (request == null) {
                log(Log.WARN, TAG, "global auto-open fallback unavailable: request field not found");
                return;
            }
            Field intent = findField(request.getType(), "intent");
            if (intent == null) {
                log(Log.WARN, TAG, "global auto-open fallback unavailable: intent field not found");
                return;
            }
            // The fields are cached before hook(...) is called, because the lambda dereferences
            // them on each start.
            activityStarterRequestField = request;
            activityStarterIntentField = intent;
            hook(execute.method)
                    .setId("icebridge:global-auto-open-activity-starter")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Any reflective failure inside the body is logged, and the start proceeds
                        // with the request as it was.
                        try {
                            Object starterRequest = activityStarterRequestField.get(chain.getThisObject());
                            Intent startIntent = starterRequest == null
                                    ? null : (Intent) activityStarterIntentField.get(starterRequest);
                            // Only produces a log line for starts whose component class sits under
                            // the hard-coded SDK package prefix; it does not affect routing.
                            if (isCarrierAlipaySdkActivity(startIntent)) {
                                log(Log.INFO, TAG, "carrier alipay sdk activity observed: "
                                        + describeIntent(startIntent));
                            }
                            if (!thawPaymentPackageAndPassThrough(
                                    startIntent, userIdFromActivityStarterRequest(starterRequest))) {
                                Intent bridge = buildNativeAutoOpenBridge(startIntent, "activity_starter");
                                if (bridge == null) {
                                    // When a fresh build declines, for example because a duplicate
                                    // claim for the same link was suppressed within 1.5 s, a
                                    // bridge the interceptor remembered for an identical intent is
                                    // reused once.
                                    bridge = consumeNativeBridgeReplacement(startIntent);
                                }
                                if (bridge != null) {
                                    // The request's intent field is overwritten in place before
                                    // proceed, so execute continues with a private copy of the
                                    // bridge.
                                    activityStarterIntentField.set(starterRequest, new Intent(bridge));
                                    log(Log.INFO, TAG, "native link redirected via ActivityStarter: target="
                                            + bridge.getStringExtra(EXTRA_TARGET_PACKAGE));
                                }
                            }
                        } catch (Throwable skipped) {
                            log(Log.WARN, TAG, "global auto-open fallback skipped: "
                                    + skipped.getClass().getSimpleName());
                        }
                        // Proceeds on every path, including after a caught failure, so this hook
                        // never blocks a start.
                        return chain.proceed();
                    });
            log(Log.INFO, TAG, "global auto-open fallback hook installed: " + execute.description);
        } catch (Throwable error) {
            logError("global auto-open fallback hook installation failed", error);
        }
    }

    /**
     * Returns true to mean leave this intent alone, and false to let the caller try bridging. True
     * is returned for any prewarm-only candidate for the one hard-coded payment package, whether
     * or not the thaw works.
     */
    private boolean thawPaymentPackageAndPassThrough(Intent intent, int userId) {
        RecoveryConfiguration configuration = currentRecoveryConfiguration();
        if (intent == null || !configuration.available || !configuration.enabled
                || !configuration.paymentSdkBridge) {
            return false;
        }
        // The candidate must be prewarm-only and target exactly the hard-coded package. Every
        // other payment candidate returns false and may be bridged instead.
        PaymentSdkBridgeResolver.Candidate candidate = PaymentSdkBridgeResolver.resolve(intent);
        if (candidate == null || !candidate.prewarmOnly
                || !"com.eg.android.AlipayGphone".equals(candidate.targetPackage)) {
            return false;
        }
        log(Log.INFO, TAG, "payment_sdk_detected: target=" + candidate.targetPackage
                + ", user=" + userId + ", component=" + componentOf(intent));
        // With an unknown user no thaw is tried, but true is still returned, so the intent passes
        // through unchanged.
        if (userId == UNKNOWN_USER_ID) {
            log(Log.INFO, TAG, "payment_sdk_system_thaw_skipped: target="
                    + candidate.targetPackage + ", reason=user-unknown");
            return true;
        }
        SystemServerPackageStateProbe probe = usablePackageStateProbe();
        // A probe that cannot enable packages cannot thaw anything, so the original intent again
        // just passes through.
        if (probe == null || !probe.canEnableDisabledPackage()) {
            log(Log.INFO, TAG, "payment_sdk_system_thaw_fail: target="
                    + candidate.targetPackage + ", reason=setter-unavailable");
            return true;
        }
        SystemServerPackageStateProbe.State state = probe.read(candidate.targetPackage, userId);
        // Both the general state and the suspended flag must be readable. Otherwise recoverability
        // cannot be decided and no change is made.
        if (!state.isAvailable() || !state.suspendedKnown) {
            log(Log.INFO, TAG, "payment_sdk_system_thaw_fail: target="
                    + candidate.targetPackage + ", reason=state-unavailable");
            return true;
        }
        // A thaw is attempted only for a state the policy calls recoverable. An already usable
        // package goes straight to pass-through.
        if (LaunchRecoveryPolicy.isRecoverableState(
                state.enabledSetting, state.hidden, state.hiddenKnown, state.suspended)) {
            log(Log.INFO, TAG, "payment_sdk_system_thaw_attempt: target="
                    + candidate.targetPackage + ", user=" + userId);
            // enableDisabledPackage returns null on success, or a failure reason string that is
            // only logged.
            String failure = probe.enableDisabledPackage(candidate.targetPackage, userId);
            if (failure != null) {
                log(Log.INFO, TAG, "payment_sdk_system_thaw_fail: target="
                        + candidate.targetPackage + ", reason=" + failure);
            } else {
                log(Log.INFO, TAG, "payment_sdk_system_thaw_ok: target="
                        + candidate.targetPackage + ", user=" + userId);
            }
        }
        log(Log.INFO, TAG, "payment_sdk_original_intent_passed_through: target="
                + candidate.targetPackage + ", component=" + componentOf(intent));
        return true;
    }

    private int userIdFromActivityStartInterceptor(Object starter, Object[] arguments) {
        // A mUserId or userId field on the interceptor wins. Argument 7 is consulted only when
        // neither field gives a non-negative value.
        int fromStarter = userIdFromField(starter);
        if (fromStarter != UNKNOWN_USER_ID) {
            return fromStarter;
        }
        // Argument 7 must be an Integer of at least 0. It is passed through the hidden static
        // UserHandle.getUserId(int), and only a non-negative result is accepted.
        if (arguments != null && arguments.length > 7 && arguments[7] instanceof Integer) {
            int argumentUser = (Integer) arguments[7];
            if (argumentUser >= 0) {
                try {
                    Method getUserId = UserHandle.class.getDeclaredMethod("getUserId", int.class);
                    getUserId.setAccessible(true);
                    Object resolved = getUserId.invoke(null, argumentUser);
                    if (resolved instanceof Integer && (Integer) resolved >= 0) {
                        return (Integer) resolved;
                    }
                } catch (Throwable skipped) {
                    log(Log.WARN, TAG, "activity interceptor user lookup failed: "
                            + skipped.getClass().getSimpleName());
                }
            }
        }
        log(Log.INFO, TAG, "activity interceptor user unknown: argument shape unavailable");
        return UNKNOWN_USER_ID;
    }

    /**
     * Tries "mUserId" and then "userId" on the object's class chain. Negative, non-Integer or
     * unreadable values are skipped, and the sentinel is returned when nothing qualifies.
     */
    private int userIdFromField(Object owner) {
        if (owner == null) return UNKNOWN_USER_ID;
        for (String name : new String[] {"mUserId", "userId"}) {
            Field field = findField(owner.getClass(), name);
            if (field == null) continue;
            try {
                Object value = field.get(owner);
                if (value instanceof Integer && (Integer) value >= 0) return (Integer) value;
            } catch (Throwable ignored) {
            }
        }
        return UNKNOWN_USER_ID;
    }

    private int userIdFromActivityStarterRequest(Object starterRequest) {
        // Same field lookup as for the interceptor, with no argument fallback, because the request
        // object is the only source here.
        int user = userIdFromField(starterRequest);
        if (user == UNKNOWN_USER_ID) {
            log(Log.INFO, TAG, "activity starter user unknown: request field unavailable");
        }
        return user;
    }

    /**
     * Used only by the ActivityStarter hook to log the start; a null intent or a missing component
     * yields false.
     */
    private boolean isCarrierAlipaySdkActivity(Intent intent) {
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().startsWith("com.alipay.sdk.app.");
    }

    /**
     * Builds a BridgeActivity intent that wraps a copy of the original start, or returns null to
     * leave the start alone. The hook label tells apart interceptor and ActivityStarter calls, for
     * dedup logging and for deciding whether a replacement is remembered.
     */
    private Intent buildNativeAutoOpenBridge(Intent intent, String hook) {
        if (intent == null) return null;
        String incomingReplayToken = intent.getStringExtra(EXTRA_NATIVE_REPLAY_TOKEN);
        // A live replay token marks the bridge's own replay of an intent it already redirected.
        // It lets that start through unbridged, which stops a redirect loop. The token stays
        // until it expires, so both start hooks that see the one replay let it through. An
        // unknown or expired token returns false, so the intent is bridged again as if it were
        // new.
        if (incomingReplayToken != null && consumeReplayToken(incomingReplayToken)) {
            log(Log.INFO, TAG, "native link skipped: replay guard consumed token="
                    + shortToken(incomingReplayToken));
            return null;
        }
        // Native bridging needs a loaded snapshot with recovery and auto-open both on. Capture and
        // the payment path each have a further flag of their own.
        RecoveryConfiguration configuration = currentRecoveryConfiguration();
        if (!configuration.available || !configuration.enabled || !configuration.autoOpenLinks) {
            return null;
        }
        // There are three ways to find the link. A captured native link is tried first; without
        // one, a payment-SDK candidate; without that, the intent's data or embedded url plus the
        // custom-scheme resolver.
        NativeActivityLinkCapture.CapturedLink capturedLink =
                configuration.nativeLinkCapture ? NativeActivityLinkCapture.capture(intent) : null;
        String url = null;
        String targetPackage = null;
        String candidateSource = "unknown";
        boolean directIntent = false;
        boolean prewarmOnly = false;
        if (capturedLink != null) {
            url = capturedLink.url;
            candidateSource = capturedLink.source;
            try {
                Uri uri = Uri.parse(url);
                // Host rules from the online snapshot give candidate packages for the captured
                // url. selectCandidate then picks among them using the frozen set.
                List<String> candidates = CustomSchemeTargetResolver.findTargetPackagesForUri(
                        uri.getScheme(), uri.getHost(), configuration.onlineHostCandidates);
                targetPackage = NativeBridgePolicy.selectCandidate(candidates, configuration.frozenPackages);
                log(Log.INFO, TAG, "native target candidates: host=" + uri.getHost()
                        + ", candidates=" + candidates + ", selected=" + targetPackage
                        + ", frozenSnapshotContains="
                        + (targetPackage != null && configuration.frozenPackages != null
                        && configuration.frozenPackages.contains(targetPackage))
                        + ", hook=" + hook);
            } catch (Throwable ignored) {
                // A url that cannot be parsed or resolved abandons bridging for this start instead
                // of guessing a target.
                return null;
            }
        } else {
            PaymentSdkBridgeResolver.Candidate paymentCandidate =
                    configuration.paymentSdkBridge ? PaymentSdkBridgeResolver.resolve(intent) : null;
            if (paymentCandidate != null) {
                targetPackage = paymentCandidate.targetPackage;
                url = IntentUrlExtractor.findEmbeddedUrl(intent.getExtras());
                if (url == null && intent.getData() != null) url = intent.getData().toString();
                if (url == null) url = "alipay://sdk";
                prewarmOnly = paymentCandidate.prewarmOnly;
                candidateSource = paymentCandidate.source;
            } else {
                // A data uri wins over a url embedded in the extras. If the resolver finds a
                // custom-scheme uri, that uri replaces the url and also supplies the target.
                url = intent.getData() == null
                        ? IntentUrlExtractor.findEmbeddedUrl(intent.getExtras())
                        : intent.getData().toString();
                try {
                    Uri customUri = CustomSchemeTargetResolver.findCustomSchemeUri(intent);
                    if (customUri != null) {
                        url = customUri.toString();
                        targetPackage = CustomSchemeTargetResolver.findTargetPackageForCustomSchemeUri(customUri);
                        candidateSource = "custom_scheme";
                    }
                } catch (Throwable ignored) {
                    return null;
                }
                // Only a target found by the custom-scheme resolver counts as direct. When no
                // custom scheme is present, the target stays null on this path and the checks
                // below return null.
                directIntent = targetPackage != null;
            }
        }
        if (directIntent) {
            Uri data = intent.getData();
            log(Log.INFO, TAG,
                    "direct intent candidate: action=" + intent.getAction()
                            + ", scheme=" + (data == null ? "embedded" : data.getScheme())
                            + ", component=" + (intent.getComponent() == null
                            ? "none" : intent.getComponent().flattenToShortString())
                            + ", target=" + targetPackage);
        }
        if (prewarmOnly) {
            log(Log.INFO, TAG, "payment sdk bridge candidate: source=" + candidateSource
                    + ", target=" + targetPackage + ", " + describeIntent(intent));
        }
        // The target must exist, differ from this module, and look like a package name; the url
        // must exist. A target "example" fails the pattern and so yields no bridge.
        if (targetPackage == null || url == null
                || PACKAGE_NAME.equals(targetPackage)
                || !PACKAGE_NAME_PATTERN.matcher(targetPackage).matches()) {
            return null;
        }
        // A start already addressed to the target package, by package or by component, is left as
        // is. Prewarm candidates are exempt from this rule.
        if (!prewarmOnly && isExplicitTarget(intent, targetPackage)) {
            log(Log.INFO, TAG, "native bridge skipped: target already explicit target="
                    + targetPackage + ", component=" + componentOf(intent)
                    + ", package=" + packageOf(intent));
            return null;
        }
        // NativeBridgePolicy decides, from the frozen snapshot and the prewarm flag, when bridging
        // would add nothing. Such starts proceed unchanged.
        if (NativeBridgePolicy.shouldBypass(prewarmOnly, configuration.frozenPackages, targetPackage)) {
            log(Log.INFO, TAG, "native bridge skipped: target already enabled or snapshot stale: target="
                    + targetPackage + ", source=" + candidateSource);
            return null;
        }
        // A captured link supplies its own source package, falling back to the intent's package;
        // otherwise the intent's package and component stand for the source.
        String sourcePackage = capturedLink == null ? packageOf(intent) : capturedLink.sourcePackage != null
                ? capturedLink.sourcePackage : packageOf(intent);
        String sourceActivity = capturedLink == null ? componentOf(intent) : capturedLink.sourceActivity;
        // The claim must come before any side effect. A second call for the same link, target and
        // source within 1.5 s returns here without creating a token or a handoff.
        if (!claimNativeBridgeTransaction(
                url, targetPackage, sourcePackage, sourceActivity, hook)) {
            return null;
        }
        Intent originalIntent = new Intent(intent);
        String replayToken = UUID.randomUUID().toString();
        long expiresAt = SystemClock.elapsedRealtime() + REPLAY_TOKEN_WINDOW_MILLIS;
        // Expired tokens are dropped and the cap is enforced before the put, so the map never
        // holds more than 256 tokens.
        pruneReplayTokens(SystemClock.elapsedRealtime());
        replayTokens.put(replayToken, expiresAt);
        // The copy that BridgeActivity will replay loses the native-bridged marker and gains the
        // fresh token. Its replay then hits the token guard above instead of being bridged again.
        originalIntent.removeExtra(EXTRA_NATIVE_AUTO_BRIDGED);
        originalIntent.putExtra(EXTRA_NATIVE_REPLAY_TOKEN, replayToken);
        log(Log.INFO, TAG, "native replay token created=" + shortToken(replayToken));
        Intent bridge = new Intent(Intent.ACTION_VIEW)
                .setComponent(new ComponentName(PACKAGE_NAME, "com.renlero.icebridge.activities.BridgeActivity"))
                .putExtra(EXTRA_AUTO_BRIDGED, true)
                .putExtra(EXTRA_NATIVE_AUTO_BRIDGED, true)
                .putExtra(EXTRA_NATIVE_DIRECT_INTENT, directIntent)
                .putExtra(EXTRA_NATIVE_PREWARM_ONLY, prewarmOnly)
                .putExtra(EXTRA_NATIVE_BRIDGE_SOURCE, candidateSource)
                .putExtra(EXTRA_SOURCE_PACKAGE, sourcePackage)
                .putExtra(EXTRA_SOURCE_ACTIVITY, sourceActivity)
                .putExtra(EXTRA_TARGET_PACKAGE, targetPackage)
                .putExtra(EXTRA_NATIVE_LINK_URL, url)
                .putExtra(EXTRA_ORIGINAL_INTENT, originalIntent);
        // Prewarm bridges go without NEW_TASK; all other native bridges start in a new task.
        if (!prewarmOnly) bridge.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Recorded here so that the resolveIntent observer's legacy recovery, which may see the
        // same link, stands down for 4 s.
        markNativeBridgeHandoff(url, targetPackage, sourcePackage, sourceActivity);
        // Only the interceptor stores a replacement, for later use by the ActivityStarter hook. A
        // bridge built in the ActivityStarter hook is used directly.
        if ("interceptor".equals(hook)) rememberNativeBridgeReplacement(intent, bridge);
        return bridge;
    }

    /**
     * Stores a private copy of the bridge under the source intent's fingerprint, so later changes
     * to the returned bridge cannot reach the stored one. Pruning runs first to keep the map
     * bounded by age.
     */
    private void rememberNativeBridgeReplacement(Intent source, Intent bridge) {
        if (source == null || bridge == null) return;
        long now = SystemClock.elapsedRealtime();
        pruneNativeBridgeReplacements(now);
        String fingerprint = sourceFingerprint(source);
        nativeBridgeReplacements.put(fingerprint,
                new NativeBridgeReplacement(new Intent(bridge), now, fingerprint));
    }

    /**
     * remove makes each replacement one-shot. A replacement made at elapsed 5000 is returned for a
     * lookup at 6000 (age 1000) but refused at 6500 (age 1500, not below the window).
     */
    private Intent consumeNativeBridgeReplacement(Intent source) {
        if (source == null) return null;
        long now = SystemClock.elapsedRealtime();
        String fingerprint = sourceFingerprint(source);
        NativeBridgeReplacement replacement = nativeBridgeReplacements.remove(fingerprint);
        if (replacement == null) {
            pruneNativeBridgeReplacements(now);
            return null;
        }
        long ageMillis = now - replacement.createdAt;
        // A negative age, meaning the clock reads earlier than the creation time, is treated like
        // an expired entry.
        if (ageMillis < 0L || ageMillis >= NATIVE_BRIDGE_DEDUPLICATION_MILLIS) {
            log(Log.INFO, TAG, "native bridge replacement expired ageMs=" + ageMillis);
            return null;
        }
        if (!fingerprint.equals(replacement.sourceFingerprint)) {
            log(Log.INFO, TAG, "native bridge replacement source mismatch");
            return null;
        }
        // Returns a fresh copy, so the intent the caller writes into the request is never the
        // stored object.
        return new Intent(replacement.bridge);
    }

    /**
     * Removes entries that are null, stamped in the future, or at least 1.5 s old. The
     * two-argument remove skips any entry replaced meanwhile by another thread.
     */
    private void pruneNativeBridgeReplacements(long now) {
        for (Map.Entry<String, NativeBridgeReplacement> entry : nativeBridgeReplacements.entrySet()) {
            NativeBridgeReplacement replacement = entry.getValue();
            if (replacement == null || now < replacement.createdAt
                    || now - replacement.createdAt >= NATIVE_BRIDGE_DEDUPLICATION_MILLIS) {
                nativeBridgeReplacements.remove(entry.getKey(), replacement);
            }
        }
    }

    private static String sourceFingerprint(Intent intent) {
        if (intent == null) return "<null>";
        StringBuilder builder = new StringBuilder(192)
                .append(intent.getAction()).append('|')
                .append(intent.getDataString()).append('|')
                .append(intent.getPackage()).append('|')
                .append(intent.getComponent() == null
                        ? null : intent.getComponent().flattenToString()).append('|')
                .append(intent.getType()).append('|');
        Set<String> categories = intent.getCategories();
        if (categories != null && !categories.isEmpty()) {
            ArrayList<String> sorted = new ArrayList<>(categories);
            Collections.sort(sorted);
            for (String category : sorted) builder.append(category).append(',');
        }
        return builder.toString();
    }

    /**
     * Stamps the handoff first and prunes afterwards. Pruning runs only above 128 entries, so the
     * new stamp is never the one removed.
     */
    private void markNativeBridgeHandoff(String url, String targetPackage,
            String sourcePackage, String sourceActivity) {
        String key = nativeBridgeHandoffKey(url, targetPackage, sourcePackage, sourceActivity);
        long now = SystemClock.elapsedRealtime();
        nativeBridgeHandoffs.put(key, now);
        pruneNativeBridgeHandoffs(now);
    }

    /**
     * Rebuilds the handoff key from the intent's data string, or else its embedded url, plus the
     * target. It answers true only within 4 s of the stamp, and removes a stale stamp it finds.
     */
    private boolean isNativeBridgeHandoffRecent(Intent intent, String targetPackage) {
        if (intent == null || targetPackage == null) return false;
        String url = intent.getDataString();
        if (url == null) url = IntentUrlExtractor.findEmbeddedUrl(intent.getExtras());
        String key = nativeBridgeHandoffKey(url, targetPackage, packageOf(intent), componentOf(intent));
        Long createdAt = nativeBridgeHandoffs.get(key);
        long now = SystemClock.elapsedRealtime();
        if (createdAt == null) return false;
        if (now >= createdAt && now - createdAt < NATIVE_BRIDGE_HANDOFF_MILLIS) return true;
        nativeBridgeHandoffs.remove(key, createdAt);
        return false;
    }

    private String nativeBridgeHandoffKey(String url, String targetPackage,
            String sourcePackage, String sourceActivity) {
        return (url == null ? "" : url) + "|" + (targetPackage == null ? "" : targetPackage);
    }

    private void pruneNativeBridgeHandoffs(long now) {
        // Nothing is pruned until the map exceeds 128 entries. Up to that size, stale stamps are
        // removed only when looked up.
        if (nativeBridgeHandoffs.size() <= 128) return;
        for (Map.Entry<String, Long> entry : nativeBridgeHandoffs.entrySet()) {
            Long value = entry.getValue();
            if (value == null || now < value || now - value >= NATIVE_BRIDGE_HANDOFF_MILLIS) {
                nativeBridgeHandoffs.remove(entry.getKey(), value);
            }
        }
    }

    /**
     * Returns true only for the caller that stamps the key. The get, check and compare-and-set
     * loop retries when another thread changes the entry in between. Example: a claim at 1000
     * blocks one at 2000 (gap 1000), while one at 2600 (gap 1600) replaces the stamp and wins.
     */
    private boolean claimNativeBridgeTransaction(
            String url, String targetPackage, String sourcePackage, String sourceActivity, String hook) {
        String key = (url == null ? "" : url)
                + "|" + (targetPackage == null ? "" : targetPackage)
                + "|" + (sourcePackage == null ? "" : sourcePackage)
                + "|" + (sourceActivity == null ? "" : sourceActivity);
        long now = SystemClock.elapsedRealtime();
        for (;;) {
            Long previous = nativeBridgeTransactions.get(key);
            // A previous stamp later than now is not treated as recent, so it can be overwritten.
            if (previous != null && now >= previous && now - previous < NATIVE_BRIDGE_DEDUPLICATION_MILLIS) {
                log(Log.INFO, TAG, "native duplicate suppressed: hook=" + hook
                        + ", target=" + targetPackage + ", source=" + sourcePackage);
                return false;
            }
            boolean claimed;
            if (previous == null) {
                claimed = nativeBridgeTransactions.putIfAbsent(key, now) == null;
            } else {
                claimed = nativeBridgeTransactions.replace(key, previous, now);
            }
            if (claimed) break;
        }
        // Old claims are swept only once the ledger exceeds 128 keys, and only those at least 1.5
        // s old or stamped in the future.
        if (nativeBridgeTransactions.size() > 128) {
            for (Map.Entry<String, Long> entry : nativeBridgeTransactions.entrySet()) {
                Long createdAt = entry.getValue();
                if (createdAt == null || createdAt > now
                        || now - createdAt >= NATIVE_BRIDGE_DEDUPLICATION_MILLIS) {
                    nativeBridgeTransactions.remove(entry.getKey(), createdAt);
                }
            }
        }
        return true;
    }

    /**
     * Returns true only for a present, unexpired token. A live token is kept until it expires, as
     * the interceptor and the ActivityStarter hooks both see the same replay; an expired one is
     * pruned, so it cannot match later either.
     */
    private boolean consumeReplayToken(String token) {
        long now = SystemClock.elapsedRealtime();
        pruneReplayTokens(now);
        Long expiresAt = replayTokens.get(token);
        if (expiresAt == null) return false;
        if (expiresAt <= now) {
            log(Log.INFO, TAG, "native replay token expired=" + shortToken(token));
            return false;
        }
        return true;
    }

    /**
     * First drops every token at or past its expiry. It then evicts in the map's own key
     * enumeration order, which is not age order, until fewer than 256 remain, leaving room for the
     * put that each call site makes next.
     */
    private void pruneReplayTokens(long now) {
        for (Map.Entry<String, Long> entry : replayTokens.entrySet()) {
            Long expiresAt = entry.getValue();
            if (expiresAt == null || expiresAt <= now) replayTokens.remove(entry.getKey(), expiresAt);
        }
        while (replayTokens.size() >= MAX_REPLAY_TOKENS) {
            Enumeration<String> keys = replayTokens.keys();
            String oldest = keys.hasMoreElements() ? keys.nextElement() : null;
            if (oldest == null || replayTokens.remove(oldest) == null) break;
        }
    }

    /**
     * Logs at most the first eight characters of a token, for example the leading hex group of a
     * UUID.
     */
    private static String shortToken(String token) {
        return token == null ? "none" : token.substring(0, Math.min(8, token.length()));
    }

    /**
     * The older bridge form: it carries only the target, the original intent and a store flag, and
     * gets NEW_TASK and CLEAR_TOP. An intent already marked auto-bridged returns null, so a bridge
     * start is never bridged again.
     */
    private Intent buildGlobalAutoOpenBridge(Intent intent, int userId) {
        if (intent == null || intent.getBooleanExtra(EXTRA_AUTO_BRIDGED, false)) return null;
        RecoveryConfiguration configuration = currentRecoveryConfiguration();
        if (!configuration.available || !configuration.enabled || !configuration.autoOpenLinks) {
            return null;
        }
        if (userId == UNKNOWN_USER_ID) {
            log(Log.INFO, TAG, "global auto-open skipped: user unknown");
            return null;
        }
        // The target must be in the frozen snapshot, and the start must be an implicit VIEW link
        // with a url. Otherwise the start proceeds untouched.
        String targetPackage = cachedFrozenTarget(
                intent, userId, configuration.frozenPackages, configuration.onlineHostCandidates);
        if (targetPackage == null || PACKAGE_NAME.equals(targetPackage)
                || !isSafeRecoveryCandidate(intent)) return null;

        Intent originalIntent = new Intent(intent);
        return new Intent(Intent.ACTION_VIEW)
                .setComponent(new ComponentName(PACKAGE_NAME, "com.renlero.icebridge.activities.BridgeActivity"))
                .putExtra(EXTRA_AUTO_BRIDGED, true)
                .putExtra(EXTRA_TARGET_PACKAGE, targetPackage)
                .putExtra(EXTRA_ORIGINAL_INTENT, originalIntent)
                .putExtra(EXTRA_PLAY_STORE, playStoreTargetPackage(intent) != null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Searches the class and then each superclass for a declared field of that name, makes the
     * first hit accessible, and returns null if no class in the chain declares it.
     */
    private static Field findField(Class<?> owner, String name) {
        for (Class<?> cursor = owner; cursor != null; cursor = cursor.getSuperclass()) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private void installAndroid16ObservationHook(ClassLoader classLoader) {
        // Installed only when CapabilityProbe reports the supported SDK; elsewhere the observer
        // and its recovery broadcasts do not exist.
        if (!CapabilityProbe.isAndroid16()) {
            log(Log.WARN, TAG, "frozen-link observer unavailable: unsupported SDK "
                    + CapabilityProbe.fingerprint());
            return;
        }
        AtmsSignatureResolver.ResolvedMethod resolveIntent =
                AtmsSignatureResolver.resolveActivityTaskSupervisorResolveIntent(classLoader);
        if (resolveIntent == null) {
            log(Log.WARN, TAG, "frozen-link observer unavailable: resolveIntent signature not found");
            return;
        }
        hook(resolveIntent.method)
                .setId("icebridge:android16:frozen-link-dispatch")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Argument 0 is the intent being resolved and argument 2 the user. A
                    // non-Integer user argument becomes the sentinel, and the hook then only
                    // proceeds.
                    Intent linkIntent = (Intent) chain.getArg(0);
                    RecoveryConfiguration configuration = currentRecoveryConfiguration();
                    if (!configuration.available || !configuration.enabled) {
                        return chain.proceed();
                    }
                    Object userIdArgument = chain.getArg(2);
                    int userId = userIdArgument instanceof Integer
                            ? (Integer) userIdArgument : UNKNOWN_USER_ID;
                    if (userId == UNKNOWN_USER_ID) {
                        log(Log.INFO, TAG, "frozen-link observer skipped: user unknown");
                        return chain.proceed();
                    }
                    // The capture broadcast is scheduled whether or not a frozen target is found.
                    // Its own flags decide whether it actually goes out.
                    scheduleNativeActivityLinkCapture(linkIntent, userId);
                    String targetPackage = cachedFrozenTarget(
                            linkIntent, userId, configuration.frozenPackages, configuration.onlineHostCandidates);
                    // Recovery needs a frozen target and an implicit VIEW link. The intent is
                    // copied because the worker reads it after this start has moved on.
                    if (targetPackage != null && isSafeRecoveryCandidate(linkIntent)) {
                        scheduleFrozenLinkRecovery(new Intent(linkIntent), targetPackage, userId,
                                configuration.autoOpenLinks, playStoreTargetPackage(linkIntent) != null);
                    }
                    // Every path proceeds with the original arguments, so this hook only observes
                    // resolution and never changes it.
                    return chain.proceed();
                });
        log(Log.INFO, TAG, "frozen-link observer installed: " + resolveIntent.description);
    }

    /**
     * Tries four sources in order: an explicit target for the user, a store details id, online
     * host candidates for the data uri, and the custom-scheme resolver. The first hit counts only
     * if it is in the frozen set. An empty or null frozen set returns null at once.
     */
    private String cachedFrozenTarget(Intent linkIntent, int userId,
            Set<String> frozenPackages, Map<String, List<String>> onlineHostCandidates) {
        if (frozenPackages == null || frozenPackages.isEmpty()) return null;
        String target = LaunchRecoveryPolicy.getExplicitTargetPackage(linkIntent, userId);
        if (target == null) target = playStoreTargetPackage(linkIntent);
        if (target == null && linkIntent != null && linkIntent.getData() != null) {
            Uri uri = linkIntent.getData();
            target = NativeBridgePolicy.selectCandidate(CustomSchemeTargetResolver.findTargetPackagesForUri(
                    uri.getScheme(), uri.getHost(), onlineHostCandidates), frozenPackages);
        }
        if (target == null) target = CustomSchemeTargetResolver.findTargetPackage(linkIntent);
        return target != null && frozenPackages.contains(target) ? target : null;
    }

    /**
     * True when either the intent's package or its component's package equals the target. A null
     * intent or a null target gives false.
     */
    private boolean isExplicitTarget(Intent intent, String targetPackage) {
        if (intent == null || targetPackage == null) return false;
        ComponentName component = intent.getComponent();
        return targetPackage.equals(intent.getPackage())
                || component != null && targetPackage.equals(component.getPackageName());
    }

    /**
     * Recovery is limited to implicit starts; any component or package set on the intent counts as
     * an internal launch and is refused.
     */
    private boolean isSafeRecoveryCandidate(Intent intent) {
        if (intent == null) return false;
        if (intent.getComponent() != null || intent.getPackage() != null) {
            log(Log.INFO, TAG, "recovery skipped: explicit internal launch component="
                    + componentOf(intent) + ", package=" + packageOf(intent));
            return false;
        }
        return isSafeLinkResolution(intent);
    }

    /**
     * Double-checked creation: the volatile handler is read without a lock, then checked again
     * under the monitor, so two racing callers start only one thread.
     */
    private void ensureSystemWorker() {
        if (systemHandler != null) return;
        synchronized (this) {
            if (systemHandler == null) {
                HandlerThread thread = new HandlerThread("IceBridge-SystemWorker");
                thread.start();
                systemWorkerThread = thread;
                systemHandler = new Handler(thread.getLooper());
            }
        }
    }

    /**
     * The runnable reposts itself every 60 s after each run, on whatever handler is current. Each
     * run forces a provider load, so the snapshot is retried even while a cached one is still
     * available.
     */
    private void scheduleRecoveryConfigurationRefresh(long initialDelayMillis) {
        Handler worker = systemHandler;
        if (worker == null) return;
        worker.postDelayed(new Runnable() {
            @Override
            public void run() {
                RecoveryConfiguration configuration =
                        refreshRecoveryConfiguration("frozen-cache", true);
                log(Log.INFO, TAG, "frozen package cache: status=" + configuration.status
                        + ", packages=" + configuration.frozenPackages.size());
                Handler current = systemHandler;
                if (current != null) {
                    current.postDelayed(this, FROZEN_CACHE_REFRESH_MILLIS);
                }
            }
        }, initialDelayMillis);
    }

    /**
     * Needs recovery, auto-open and native capture all on, plus a known user. Capture itself runs
     * on the calling thread; only the broadcast goes to the worker.
     */
    private void scheduleNativeActivityLinkCapture(Intent intent, int userId) {
        RecoveryConfiguration configuration = currentRecoveryConfiguration();
        if (!configuration.available || !configuration.enabled
                || !configuration.autoOpenLinks || !configuration.nativeLinkCapture
                || userId == UNKNOWN_USER_ID) {
            return;
        }
        NativeActivityLinkCapture.CapturedLink link =
                NativeActivityLinkCapture.capture(intent);
        if (link == null) return;
        Handler worker = systemHandler;
        if (worker == null) return;
        worker.post(() -> dispatchLinkToApp(
                link.url, link.source, link.sourcePackage, link.sourceActivity, userId));
    }

    /**
     * Sends the captured link to the app's native-link receiver as the given user. The system
     * context comes from ActivityThread via reflection, and any failure only logs.
     */
    private void dispatchLinkToApp(
            String url, String source, String sourcePackage, String sourceActivity, int userId) {
        if (userId == UNKNOWN_USER_ID) {
            log(Log.INFO, TAG, "native link dispatch skipped: user unknown");
            return;
        }
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Context context = (Context) activityThreadClass.getMethod("getSystemContext")
                    .invoke(activityThread);
            if (context == null) {
                log(Log.WARN, TAG, "native link dispatch skipped: system context unavailable");
                return;
            }
            Intent dispatch = new Intent(ACTION_NATIVE_LINK_CAPTURED)
                    .setComponent(new ComponentName(PACKAGE_NAME, NATIVE_LINK_RECEIVER))
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_SOURCE_PACKAGE, sourcePackage)
                    .putExtra(EXTRA_SOURCE_ACTIVITY, sourceActivity)
                    .putExtra(EXTRA_USER_ID, userId)
                    .putExtra(EXTRA_CAPTURED_AT, System.currentTimeMillis());
            // UserHandle.of and Context.sendBroadcastAsUser are reached through reflection, and
            // the same pattern repeats in the other dispatch and launch methods.
            UserHandle user = (UserHandle) UserHandle.class
                    .getMethod("of", int.class).invoke(null, userId);
            Context.class.getMethod("sendBroadcastAsUser", Intent.class, UserHandle.class)
                    .invoke(context, dispatch, user);
            log(Log.INFO, TAG, "link dispatched: source=" + source + ", user=" + userId);
        } catch (Throwable error) {
            log(Log.WARN, TAG, "native link dispatch failed: reason="
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Queues one recovery per user, source, target and url. It is skipped when a native bridge has
     * claimed the same url and target, and it optionally chains a delayed system launch.
     */
    private void scheduleFrozenLinkRecovery(
            Intent linkIntent, String targetPackage, int userId, boolean autoOpen, boolean playStore) {
        Handler worker = systemHandler;
        if (worker == null) return;
        // The key uses the data string, then the embedded url, then the whole intent fingerprint,
        // so even a link with no url gets a stable key.
        String url = linkIntent == null ? "" : linkIntent.getDataString();
        if (url == null && linkIntent != null) url = IntentUrlExtractor.findEmbeddedUrl(linkIntent.getExtras());
        if (url == null) url = sourceFingerprint(linkIntent);
        String sourcePackage = linkIntent == null ? "" : linkIntent.getPackage();
        if (sourcePackage == null && linkIntent != null && linkIntent.getComponent() != null) {
            sourcePackage = linkIntent.getComponent().getPackageName();
        }
        String key = userId + ":" + sourcePackage + ":" + targetPackage + ":" + url;
        long now = SystemClock.elapsedRealtime();
        if (isNativeBridgeHandoffRecent(linkIntent, targetPackage)) {
            log(Log.INFO, TAG, "legacy recovery skipped: native bridge already claimed target="
                    + targetPackage);
            return;
        }
        // put records now before the comparison, so a duplicate within 4 s is refused but still
        // refreshes the stamp. The earlier worker's conditional remove then leaves that newer
        // stamp in place.
        Long previous = pendingRecoveries.put(key, now);
        if (previous != null && now - previous < RECOVERY_DEDUPLICATION_MILLIS) return;
        worker.post(() -> {
            try {
                // Checked again on the worker, because the native bridge may have claimed the link
                // after this task was queued.
                if (isNativeBridgeHandoffRecent(linkIntent, targetPackage)) {
                    log(Log.INFO, TAG, "legacy recovery worker skipped: native bridge already claimed target="
                            + targetPackage);
                    return;
                }
                boolean dispatched = dispatchRecoveryToApp(
                        linkIntent, targetPackage, userId, autoOpen, playStore);
                // The system launch is posted only after a successful broadcast with auto-open
                // requested. It runs 900 ms later and checks the handoff once more.
                if (dispatched && autoOpen) {
                    worker.postDelayed(
                            () -> launchRecoveredTargetFromSystem(
                                    linkIntent, targetPackage, userId, playStore),
                            SYSTEM_AUTO_OPEN_DELAY_MILLIS);
                }
            } finally {
                // Removes only this task's own stamp; a stamp refreshed by a later duplicate
                // survives.
                pendingRecoveries.remove(key, now);
            }
        });
    }

    /**
     * Broadcasts the recovery request to the app's recovery receiver as the user. It returns true
     * only when sendBroadcastAsUser returned without throwing, which is what the caller uses to
     * decide on the delayed launch.
     */
    private boolean dispatchRecoveryToApp(
            Intent linkIntent, String targetPackage, int userId, boolean autoOpen, boolean playStore) {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Context context =
                    (Context) activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
            if (context == null) {
                log(Log.WARN, TAG, "frozen-link dispatch skipped: system context unavailable");
                return false;
            }
            Intent intent = new Intent(ACTION_RECOVER_LINK)
                    .setComponent(new ComponentName(PACKAGE_NAME, RECOVERY_RECEIVER))
                    .putExtra(EXTRA_TARGET_PACKAGE, targetPackage)
                    .putExtra(EXTRA_ORIGINAL_INTENT, linkIntent)
                    .putExtra(EXTRA_AUTO_OPEN, autoOpen)
                    .putExtra(EXTRA_PLAY_STORE, playStore);
            // The source is the intent's package, or else its component's package, or null.
            // Callers reach this only with implicit intents, so it is usually null.
            String sourcePackage = null;
            if (linkIntent != null) {
                if (linkIntent.getPackage() != null) {
                    sourcePackage = linkIntent.getPackage();
                } else if (linkIntent.getComponent() != null) {
                    sourcePackage = linkIntent.getComponent().getPackageName();
                }
            }
            intent.putExtra(EXTRA_SOURCE_PACKAGE, sourcePackage);
            intent.putExtra(EXTRA_USER_ID, userId);
            // original_url holds only the data string, so it is null when the link lived only in
            // the extras.
            intent.putExtra("original_url", linkIntent == null ? null : linkIntent.getDataString());
            UserHandle user = (UserHandle) UserHandle.class.getMethod("of", int.class)
                    .invoke(null, userId);
            Context.class.getMethod("sendBroadcastAsUser", Intent.class, UserHandle.class)
                    .invoke(context, intent, user);
            log(Log.INFO, TAG, "frozen-link recovery dispatched: target=" + targetPackage
                    + ", user=" + userId + ", autoOpen=" + autoOpen);
            return true;
        } catch (Throwable error) {
            log(Log.WARN, TAG, "frozen-link dispatch failed: target=" + targetPackage
                    + ", reason=" + error.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Starts the target from system_server as the user. It is skipped when a native bridge claimed
     * the same url and target within the last 4 s.
     */
    private void launchRecoveredTargetFromSystem(
            Intent linkIntent, String targetPackage, int userId, boolean playStore) {
        if (isNativeBridgeHandoffRecent(linkIntent, targetPackage)) {
            log(Log.INFO, TAG, "legacy recovery launch skipped: native bridge already claimed target="
                    + targetPackage);
            return;
        }
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Context context =
                    (Context) activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
            if (context == null) {
                log(Log.WARN, TAG, "frozen-link system launch skipped: system context unavailable");
                return;
            }
            Intent intent = buildAutoOpenIntent(linkIntent, targetPackage, playStore)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            UserHandle user = (UserHandle) UserHandle.class.getMethod("of", int.class)
                    .invoke(null, userId);
            // The calling identity is cleared around the start and restored in finally, so the
            // start runs as system_server itself rather than as whatever identity the thread
            // carries.
            long identity = Binder.clearCallingIdentity();
            try {
                Context.class.getMethod("startActivityAsUser", Intent.class, UserHandle.class)
                        .invoke(context, intent, user);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
            log(Log.INFO, TAG, "frozen-link system launch requested: target=" + targetPackage
                    + ", user=" + userId);
        } catch (Throwable error) {
            log(Log.WARN, TAG, "frozen-link system launch failed: target=" + targetPackage
                    + ", reason=" + error.getClass().getSimpleName());
        }
    }

    /**
     * Accepts only VIEW intents that have either a data uri with a non-empty scheme or a url the
     * extractor finds in the extras.
     */
    private boolean isSafeLinkResolution(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri data = intent.getData();
        if (data != null && !TextUtils.isEmpty(data.getScheme())) return true;
        return IntentUrlExtractor.findEmbeddedUrl(intent.getExtras()) != null;
    }

    /**
     * For store links it opens the target's launcher entry instead of the link. Otherwise it
     * copies the link and, when no component is set, restricts it to the target with BROWSABLE
     * added.
     */
    private Intent buildAutoOpenIntent(Intent linkIntent, String targetPackage, boolean playStore) {
        if (playStore) {
            return new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(targetPackage)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Intent intent = new Intent(linkIntent);
        if (intent.getComponent() == null) {
            intent.setPackage(targetPackage);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        return intent;
    }

    /**
     * A plain read of the volatile snapshot. It never triggers a load, so callers on hook paths
     * never block on the provider.
     */
    private RecoveryConfiguration currentRecoveryConfiguration() {
        return recoveryConfiguration;
    }

    /**
     * Forced calls always hit the provider. Non-forced calls return a cached available snapshot,
     * or return the unavailable one if the last attempt was less than 30 s ago.
     */
    private RecoveryConfiguration refreshRecoveryConfiguration(String reason, boolean force) {
        long now = SystemClock.elapsedRealtime();
        RecoveryConfiguration cached = recoveryConfiguration;
        if (!force && cached.available) return cached;
        // Throttle provider retries unless a refresh is forced.
        if (!force && now - lastRecoveryConfigurationAttemptMillis < CONFIG_RETRY_INTERVAL_MILLIS) {
            return cached;
        }
        // The attempt time is set before loading, so a failed load also starts the 30 s throttle.
        lastRecoveryConfigurationAttemptMillis = now;
        RecoveryConfiguration loaded = loadRecoveryConfiguration();
        if (loaded.available) {
            recoveryConfiguration = loaded;
            recoveryConfigurationFailureCount = 0;
            lastSuccessfulRecoveryConfigurationMillis = now;
            log(Log.INFO, TAG, "resolve recovery configuration: source=" + reason
                    + ", state=available, status=" + loaded.status
                    + ", enabled=" + loaded.enabled + ", autoOpen=" + loaded.autoOpenLinks
                    + ", nativeCapture=" + loaded.nativeLinkCapture
                    + ", paymentSdkBridge=" + loaded.paymentSdkBridge);
            return loaded;
        }
        recoveryConfigurationFailureCount++;
        // A failed load never replaces an available snapshot. The stale one stays in use, and only
        // the failure count and a log line record the miss.
        if (cached.available) {
            long age = lastSuccessfulRecoveryConfigurationMillis <= 0L
                    ? -1L : now - lastSuccessfulRecoveryConfigurationMillis;
            log(Log.WARN, TAG, "resolve recovery configuration: source=" + reason
                    + ", state=stale-cache, status=" + loaded.status
                    + ", failures=" + recoveryConfigurationFailureCount + ", cacheAgeMs=" + age);
            return cached;
        }
        // Reached only when nothing usable is cached, so the newer failure status replaces the
        // older unavailable snapshot.
        recoveryConfiguration = loaded;
        log(Log.WARN, TAG, "resolve recovery configuration: source=" + reason
                + ", state=unavailable, status=" + loaded.status
                + ", failures=" + recoveryConfigurationFailureCount);
        return loaded;
    }

    /**
     * Asks the app's content provider for a snapshot through the system context. Every failure,
     * including a throw, becomes an unavailable snapshot whose status names the cause.
     */
    private RecoveryConfiguration loadRecoveryConfiguration() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            if (activityThread == null) {
                return RecoveryConfiguration.unavailable("activity-thread-null");
            }
            Context context =
                    (Context) activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
            if (context == null) {
                return RecoveryConfiguration.unavailable("system-context-null");
            }
            // The provider call runs with a cleared calling identity that is restored in finally,
            // so the provider sees system_server as caller whatever thread made the request.
            long identity = Binder.clearCallingIdentity();
            Bundle result;
            try {
                result = context.getContentResolver().call(
                        Uri.parse("content://" + SystemServerConfigContract.AUTHORITY),
                        "get_system_server_snapshot",
                        null,
                        null
                );
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
            SystemServerConfigContract.Snapshot snapshot = SystemServerConfigContract.parse(result);
            // An unavailable parse keeps the contract's own status string for the stale-cache and
            // unavailable logs.
            return snapshot.available
                    ? RecoveryConfiguration.available(
                    snapshot.recoveryEnabled,
                    snapshot.autoOpenLinks,
                    snapshot.nativeLinkCapture,
                    snapshot.clipboardAutoOpen,
                    snapshot.paymentSdkBridge,
                    snapshot.frozenPackages,
                    snapshot.onlineHostRules)
                    : RecoveryConfiguration.unavailable(snapshot.status);
        } catch (Throwable error) {
            return RecoveryConfiguration.unavailable(
                    "provider-call-" + error.getClass().getSimpleName());
        }
    }

    /**
     * Rebuilds the probe when it is missing or reports not ready, and stores the new one for later
     * calls. The result can still lack setter support, which callers check.
     */
    private SystemServerPackageStateProbe usablePackageStateProbe() {
        SystemServerPackageStateProbe probe = packageStateProbe;
        if (probe == null || !probe.isReady()) {
            probe = SystemServerPackageStateProbe.create();
            packageStateProbe = probe;
            log(Log.INFO, TAG, "package-state capability refresh: " + probe.getCapability());
        }
        return probe;
    }

    /**
     * Resolves the implicit intent over all activities, disabled ones included, for the user. It
     * returns a package only when exactly one distinct package is in a recoverable state. For
     * example, resolvers A(recoverable), B(usable) and A again give A, while A and C both
     * recoverable give null.
     */
    private String findUniqueRecoverableImplicitTarget(
            Intent intent, int userId, SystemServerPackageStateProbe probe) {
        if (intent == null || intent.getAction() == null) return null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Context context =
                    (Context) activityThreadClass.getMethod("getSystemContext").invoke(activityThread);
            List<?> resolvers = (List<?>) context.getPackageManager().getClass()
                    .getMethod("queryIntentActivitiesAsUser", Intent.class, int.class, int.class)
                    .invoke(context.getPackageManager(), intent, PackageManager.MATCH_DISABLED_COMPONENTS, userId);
            Set<String> candidates = new LinkedHashSet<>();
            String matchingHost = implicitLinkHost(intent);
            String result = null;
            for (Object resolver : resolvers) {
                if (!(resolver instanceof ResolveInfo)) continue;
                ResolveInfo info = (ResolveInfo) resolver;
                if (info.activityInfo == null || info.activityInfo.packageName == null) continue;
                String packageName = info.activityInfo.packageName;
                // Each package is probed once, even when several of its activities match.
                if (!candidates.add(packageName)) continue;
                SystemServerPackageStateProbe.State state = probe.read(packageName, userId);
                if (!state.isAvailable() || !state.suspendedKnown
                        || !LaunchRecoveryPolicy.isRecoverableState(
                        state.enabledSetting, state.hidden, state.hiddenKnown,
                        state.suspended)) continue;
                if (result != null && !result.equals(packageName)) {
                    log(Log.INFO, TAG, "implicit recovery skipped: decision=AMBIGUOUS_DISABLED_TARGETS");
                    return null;
                }
                result = packageName;
            }
            // The host only controls whether a summary is logged for http(s) links; it does not
            // affect the result.
            if (matchingHost != null) {
                log(Log.INFO, TAG, "implicit recovery candidates: host=" + matchingHost
                        + ", packages=" + candidates + ", recoverable="
                        + (result == null ? "none" : result));
            }
            return result;
        } catch (Throwable error) {
            log(Log.INFO, TAG, "implicit recovery skipped: candidate query unavailable="
                    + error.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Only VIEW intents with data qualify, and the uri string is handed to the parser below.
     */
    private String playStoreTargetPackage(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) {
            return null;
        }
        return playStoreTargetPackage(intent.getData().toString());
    }

    private String playStoreTargetPackage(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) return null;
        try {
            Uri uri = Uri.parse(rawUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            boolean marketDetails = "market".equalsIgnoreCase(scheme)
                    && "details".equalsIgnoreCase(host);
            boolean httpsDetails = ("http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme))
                    && host != null
                    && ("play.google.com".equalsIgnoreCase(host)
                    || "market.android.com".equalsIgnoreCase(host))
                    && "/store/apps/details".equals(uri.getPath());
            if (!marketDetails && !httpsDetails) return null;
            String packageName = uri.getQueryParameter("id");
            return packageName != null && PACKAGE_NAME_PATTERN.matcher(packageName).matches()
                    ? packageName : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns a host only for http or https VIEW data, and null for any other scheme.
     */
    private String implicitLinkHost(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) return null;
        String scheme = intent.getData().getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
        return intent.getData().getHost();
    }

    private Intent intentForEmbeddedUrl(Intent intent) {
        Intent promoted = IntentUrlExtractor.promoteToData(intent);
        // promoteToData hands back a different object only when it moved an embedded url into
        // data, and that is the case that gets logged.
        if (promoted != intent) {
            log(Log.INFO, TAG, "embedded URL promoted to Intent.data: " + safeUri(promoted.getData()));
        }
        return promoted;
    }

    /**
     * Summarises the intent for logs. Uris go through safeUri, and embedded url extras are listed
     * by dotted key path.
     */
    private String describeIntent(Intent intent) {
        if (intent == null) return "intent=null";
        StringBuilder description = new StringBuilder("action=")
                .append(intent.getAction())
                .append(", data=").append(safeUri(intent.getData()))
                .append(", component=").append(componentOf(intent))
                .append(", package=").append(packageOf(intent));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> urlKeys = new LinkedHashSet<>();
            collectUrlKeys(extras, "", urlKeys);
            if (!urlKeys.isEmpty()) description.append(", urlExtras=").append(urlKeys);
        }
        return description.toString();
    }

    /**
     * Descends into nested Bundles, joining keys with dots. An extra that cannot be read is
     * skipped instead of aborting the walk, and only string values that look like links are
     * recorded.
     */
    private void collectUrlKeys(Bundle bundle, String prefix, Set<String> output) {
        for (String key : bundle.keySet()) {
            Object value;
            try {
                value = bundle.get(key);
            } catch (Throwable ignored) {
                continue;
            }
            String nextKey = prefix.isEmpty() ? key : prefix + "." + key;
            if (value instanceof Bundle) {
                collectUrlKeys((Bundle) value, nextKey, output);
            } else if (value instanceof String && looksLikeUrl((String) value)) {
                output.add(nextKey + "=" + safeUri(Uri.parse((String) value)));
            }
        }
    }

    /**
     * A trimmed value counts as a link when it starts with an http, https, market or intent
     * scheme, or contains one of the url parameter markers.
     */
    private boolean looksLikeUrl(String value) {
        if (TextUtils.isEmpty(value)) return false;
        String trimmed = value.trim();
        return trimmed.startsWith("http://")
                || trimmed.startsWith("https://")
                || trimmed.startsWith("market://")
                || trimmed.startsWith("intent://")
                || trimmed.contains("S.url=")
                || trimmed.contains("S.rawUrl=")
                || trimmed.contains("rawUrl=");
    }

    /**
     * Keeps scheme, host and up to 80 path characters, and drops query and fragment. A
     * 100-character path prints as its first 80 followed by "...", and a uri with neither scheme
     * nor host prints as "non-uri".
     */
    private String safeUri(Uri uri) {
        if (uri == null) return "none";
        try {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            if (scheme == null && host == null) return "non-uri";
            StringBuilder summary = new StringBuilder();
            if (scheme != null) summary.append(scheme).append("://");
            if (host != null) summary.append(host);
            if (path != null && path.length() <= 80) {
                summary.append(path);
            } else if (path != null) {
                summary.append(path, 0, 80).append("...");
            }
            return summary.toString();
        } catch (Throwable ignored) {
            return "uri-error";
        }
    }

    /**
     * Both helpers assume a non-null intent; their callers check for null first or pass intents
     * already known to be present.
     */
    private String componentOf(Intent intent) {
        return intent.getComponent() == null
                ? "none" : intent.getComponent().flattenToShortString();
    }

    private String packageOf(Intent intent) {
        return intent.getPackage() == null ? "none" : intent.getPackage();
    }

    /**
     * Scans a fixed list of clipboard service class names and hooks every declared method of each
     * one that holds a ClipData parameter. The flag is set only if at least one hook went in, so a
     * later call would retry.
     */
    private void installSystemClipboardHook(ClassLoader systemClassLoader) {
        if (clipboardHookInstalled) return;
        String[] candidates = {
                "com.android.server.clipboard.ClipboardService",
                "com.android.server.clipboard.ClipboardServiceImpl",
                "com.android.server.clipboard.ClipboardService$ClipboardImpl",
                "com.android.server.clipboard.ClipboardService$ClipboardImplExt",
                "com.android.server.clipboard.ClipboardManagerService",
                "com.android.server.clipboard.ClipboardManagerServiceImpl",
                "com.android.server.clipboard.SemClipboardService",
                "com.android.server.clipboard.MiuiClipboardService",
                "com.android.server.clipboard.HwClipboardService"
        };
        int installedMethods = 0;
        for (String className : candidates) {
            try {
                Class<?> serviceClass = Class.forName(className, false, systemClassLoader);
                log(Log.INFO, TAG, "clipboard class found: " + className);
                Method[] methods = serviceClass.getDeclaredMethods();
                for (Method method : methods) {
                    String methodName = method.getName();
                    // Matching ignores case and only looks for the substring, so variants such as
                    // setPrimaryClipAsPackage are included.
                    if (!methodName.toLowerCase(Locale.ROOT)
                            .contains("setprimaryclip")) continue;
                    Class<?>[] parameters = method.getParameterTypes();
                    // Only the first ClipData parameter is read; methods without one are skipped
                    // and logged.
                    int clipDataIndex = -1;
                    for (int index = 0; index < parameters.length; index++) {
                        if (ClipData.class.isAssignableFrom(parameters[index])) {
                            clipDataIndex = index;
                            break;
                        }
                    }
                    if (clipDataIndex < 0) {
                        log(Log.INFO, TAG, "clipboard method skipped: " + className
                                + "#" + methodName + " reason=no_clipdata_parameter");
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        final int finalClipDataIndex = clipDataIndex;
                        // The id includes the hash of the full generic signature, so overloads and
                        // same-named methods in different classes get distinct ids.
                        hook(method)
                                .setId("icebridge:clipboard:"
                                        + method.toGenericString().hashCode())
                                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                                .intercept(chain -> {
                                    List<Object> arguments = chain.getArgs();
                                    // Text and user are read from the arguments before proceed, so
                                    // they reflect what the caller passed in.
                                    String clipboardText = clipboardText(
                                            arguments, finalClipDataIndex);
                                    int userId = clipboardUserId(
                                            method, arguments, finalClipDataIndex);
                                    // The real clipboard call completes first, and its result is
                                    // returned unchanged; observation is only queued afterwards.
                                    Object result = chain.proceed();
                                    if (clipboardText != null) {
                                        scheduleClipboardObservation(clipboardText, userId);
                                    }
                                    return result;
                                });
                        installedMethods++;
                        log(Log.INFO, TAG, "clipboard hook installed: " + className
                                + "#" + method.toGenericString());
                    } catch (Throwable methodError) {
                        log(Log.WARN, TAG, "clipboard method hook failed: " + className
                                + "#" + methodName + "/" + methodError.getClass().getSimpleName());
                    }
                }
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable error) {
                log(Log.WARN, TAG, "clipboard class scan failed: " + className
                        + "/" + error.getClass().getSimpleName());
            }
        }
        clipboardHookInstalled = installedMethods > 0;
        log(Log.INFO, TAG, "system clipboard hook " + (clipboardHookInstalled
                ? "installed: methods=" + installedMethods
                : "unavailable; tried=" + candidates.length));
    }

    /**
     * Reads only the first item, preferring plain text, then HTML text, then the uri string. Each
     * one is trimmed and length-checked by bounded.
     */
    private static String clipboardText(List<Object> arguments, int clipDataIndex) {
        if (arguments == null || clipDataIndex < 0 || clipDataIndex >= arguments.size()
                || !(arguments.get(clipDataIndex) instanceof ClipData)) return null;
        ClipData clipData = (ClipData) arguments.get(clipDataIndex);
        if (clipData.getItemCount() == 0 || clipData.getItemAt(0) == null) return null;
        ClipData.Item item = clipData.getItemAt(0);
        CharSequence text = item.getText();
        if (text != null && text.length() > 0) return bounded(text.toString());
        CharSequence html = item.getHtmlText();
        if (html != null && html.length() > 0) return bounded(html.toString());
        Uri uri = item.getUri();
        return uri == null ? null : bounded(uri.toString());
    }

    /**
     * Returns the trimmed text, or null when it is null, empty after trimming, or longer than 8192
     * characters.
     */
    private static String bounded(String value) {
        String trimmed = value == null ? null : value.trim();
        return trimmed == null || trimmed.isEmpty() || trimmed.length() > 8192 ? null : trimmed;
    }

    /**
     * A UserHandle argument anywhere in the list wins. Otherwise only methods named exactly
     * setPrimaryClip or setPrimaryClipAsPackage, whose argument count matches their parameter
     * count, are searched.
     */
    private static int clipboardUserId(
            Method method, List<Object> arguments, int clipDataIndex) {
        if (method == null || arguments == null) return UNKNOWN_USER_ID;
        // An explicit UserHandle argument takes precedence.
        for (Object argument : arguments) {
            if (!(argument instanceof UserHandle)) continue;
            try {
                Method getIdentifier = UserHandle.class.getDeclaredMethod("getIdentifier");
                getIdentifier.setAccessible(true);
                Object value = getIdentifier.invoke(argument);
                if (value instanceof Integer && isValidUserId((Integer) value)) return (Integer) value;
            } catch (Throwable ignored) {
            }
        }
        Class<?>[] parameters = method.getParameterTypes();
        if (clipDataIndex < 0 || clipDataIndex >= parameters.length
                || arguments.size() != parameters.length) return UNKNOWN_USER_ID;
        final String methodName = method.getName();
        if (!"setPrimaryClipAsPackage".equals(methodName)
                && !"setPrimaryClip".equals(methodName)) return UNKNOWN_USER_ID;
        // Otherwise use the first int parameter after the ClipData.
        for (int index = clipDataIndex + 1; index < parameters.length; index++) {
            Class<?> type = parameters[index];
            if (type == Integer.TYPE || type == Integer.class) {
                Object value = arguments.get(index);
                if (value instanceof Integer && isValidUserId((Integer) value)) {
                    return (Integer) value;
                }
                return UNKNOWN_USER_ID;
            }
        }
        return UNKNOWN_USER_ID;
    }

    /**
     * Calls for the same user and text within 250 ms are merged into one queued observation. An
     * unknown user or a missing worker drops the event.
     */
    private void scheduleClipboardObservation(String clipboardText, int userId) {
        Handler worker = systemHandler;
        if (worker == null || clipboardText == null) return;
        if (userId == UNKNOWN_USER_ID) {
            log(Log.INFO, TAG, "clipboard skipped: user unknown");
            return;
        }
        String key = userId + ":" + clipboardText;
        long now = SystemClock.elapsedRealtime();
        Long previous = clipboardEvents.put(key, now);
        if (previous != null && now - previous < CLIPBOARD_EVENT_DEDUPLICATION_MILLIS) {
            log(Log.INFO, TAG, "clipboard event coalesced: user=" + userId);
            return;
        }
        worker.post(() -> {
            try {
                observeClipboard(clipboardText, userId);
            } finally {
                // The conditional remove keeps a newer stamp that a merged duplicate wrote
                // meanwhile.
                clipboardEvents.remove(key, now);
            }
        });
    }

    /**
     * Runs on the worker. The snapshot must be loaded and have recovery, auto-open and clipboard
     * auto-open all enabled, and each refusal logs its own reason.
     */
    private void observeClipboard(String clipboardText, int userId) {
        RecoveryConfiguration configuration = currentRecoveryConfiguration();
        if (!configuration.available) {
            log(Log.INFO, TAG, "clipboard skipped: configuration_unavailable");
            return;
        }
        if (!configuration.enabled) {
            log(Log.INFO, TAG, "clipboard skipped: bridge_disabled");
            return;
        }
        if (!configuration.autoOpenLinks) {
            log(Log.INFO, TAG, "clipboard skipped: auto_open_disabled");
            return;
        }
        if (!configuration.clipboardAutoOpen) {
            log(Log.INFO, TAG, "clipboard skipped: clipboard_auto_open_disabled");
            return;
        }
        // A url pulled out of surrounding text is preferred; otherwise the whole clipboard text is
        // tried as a uri.
        String candidate = IntentUrlExtractor.extractUrl(clipboardText);
        if (candidate == null) candidate = clipboardText;
        if (candidate == null || candidate.trim().isEmpty()) {
            log(Log.INFO, TAG, "clipboard skipped: empty_text");
            return;
        }
        Uri uri;
        try {
            uri = Uri.parse(candidate.trim());
        } catch (Throwable error) {
            log(Log.INFO, TAG, "clipboard skipped: invalid_uri=" + error.getClass().getSimpleName());
            return;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Only http or https with a non-blank host goes on to rule lookup; custom schemes and
        // plain text stop here.
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && !host.trim().isEmpty()) {
            List<String> candidates = CustomSchemeTargetResolver.findTargetPackagesForUri(
                    scheme, host, configuration.onlineHostCandidates);
            // A bridge is launched only when host rules and the frozen snapshot together select a
            // target.
            String target = NativeBridgePolicy.selectCandidate(candidates, configuration.frozenPackages);
            if (target == null) {
                log(Log.INFO, TAG, "clipboard skipped: no_rule host=" + host);
                return;
            }
            log(Log.INFO, TAG, "clipboard link captured: scheme=" + scheme
                    + ", host=" + host + ", candidates=" + candidates
                    + ", target=" + target + ", frozenSnapshotContains="
                    + (configuration.frozenPackages != null
                    && configuration.frozenPackages.contains(target))
                    + ", user=" + userId);
            launchClipboardBridge(uri, target, userId);
            return;
        }
        log(Log.INFO, TAG, "clipboard skipped: not_http_url");
    }

    /**
     * Starts BridgeActivity as the user with a clipboard-sourced bridge. A fresh replay token is
     * registered the same way the native path does it, so the eventual replay is not bridged
     * again.
     */
    private void launchClipboardBridge(Uri uri, String target, int userId) {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Context context = (Context) activityThreadClass.getMethod("getSystemContext")
                    .invoke(activityThread);
            if (context == null) {
                log(Log.WARN, TAG, "clipboard bridge skipped: system context unavailable");
                return;
            }
            // A synthetic VIEW BROWSABLE intent carrying a fresh replay token. When the bridge
            // replays it, the native hooks find the token and let it through.
            Intent original = new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            String replayToken = UUID.randomUUID().toString();
            long expiresAt = SystemClock.elapsedRealtime() + REPLAY_TOKEN_WINDOW_MILLIS;
            pruneReplayTokens(SystemClock.elapsedRealtime());
            replayTokens.put(replayToken, expiresAt);
            original.putExtra(EXTRA_NATIVE_REPLAY_TOKEN, replayToken);
            // No source package or activity is attached, since a clipboard event has no
            // originating activity.
            Intent bridge = new Intent(Intent.ACTION_VIEW)
                    .setComponent(new ComponentName(PACKAGE_NAME, "com.renlero.icebridge.activities.BridgeActivity"))
                    .putExtra(EXTRA_AUTO_BRIDGED, true)
                    .putExtra(EXTRA_NATIVE_AUTO_BRIDGED, true)
                    .putExtra(EXTRA_NATIVE_DIRECT_INTENT, false)
                    .putExtra(EXTRA_NATIVE_PREWARM_ONLY, false)
                    .putExtra(EXTRA_NATIVE_BRIDGE_SOURCE, "clipboard")
                    .putExtra(EXTRA_TARGET_PACKAGE, target)
                    .putExtra(EXTRA_NATIVE_LINK_URL, uri.toString())
                    .putExtra(EXTRA_ORIGINAL_INTENT, original)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UserHandle user = (UserHandle) UserHandle.class.getMethod("of", int.class)
                    .invoke(null, userId);
            Context.class.getMethod("startActivityAsUser", Intent.class, UserHandle.class)
                    .invoke(context, bridge, user);
            log(Log.INFO, TAG, "clipboard bridge started: target=" + target + ", user=" + userId);
        } catch (Throwable error) {
            log(Log.WARN, TAG, "clipboard bridge failed: target=" + target
                    + ", reason=" + error.getClass().getSimpleName());
        }
    }

    /**
     * Accepts 0 through 999 inclusive. For example 10 passes, while 1000 and -1 are rejected.
     */
    private static boolean isValidUserId(int userId) {
        return userId >= 0 && userId <= 999;
    }

    /**
     * Thaws a package on request. It forces a configuration load when none is available, then
     * requires recovery enabled, a probe that can enable packages, a readable state and a
     * recoverable state, logging which check stopped it.
     */
    private void recoverPackageFromSignal(String targetPackage, int userId, String reason) {
        RecoveryConfiguration configuration = currentRecoveryConfiguration();
        if (!configuration.available) configuration = refreshRecoveryConfiguration(reason, true);
        if (!configuration.available || !configuration.enabled) {
            log(Log.INFO, TAG, "signal recovery skipped: target=" + targetPackage
                    + ", decision=" + (configuration.available
                    ? "CONFIG_DISABLED" : "CONFIG_UNAVAILABLE"));
            return;
        }
        SystemServerPackageStateProbe probe = usablePackageStateProbe();
        if (probe == null || !probe.canEnableDisabledPackage()) {
            log(Log.WARN, TAG, "signal recovery skipped: target=" + targetPackage
                    + ", decision=SETTER_UNAVAILABLE");
            return;
        }
        SystemServerPackageStateProbe.State state = probe.read(targetPackage, userId);
        if (!state.isAvailable() || !state.suspendedKnown) {
            log(Log.INFO, TAG, "signal recovery skipped: target=" + targetPackage
                    + ", decision=STATE_UNAVAILABLE");
            return;
        }
        if (!LaunchRecoveryPolicy.isRecoverableState(
                state.enabledSetting, state.hidden, state.hiddenKnown, state.suspended)) {
            log(Log.INFO, TAG, "signal recovery skipped: target=" + targetPackage
                    + ", decision=STATE_NO_RECOVERY_NEEDED");
            return;
        }
        log(Log.INFO, TAG, "signal recovery enable attempt: source=" + reason
                + ", target=" + targetPackage + ", user=" + userId);
        String failure = probe.enableDisabledPackage(targetPackage, userId);
        log(Log.INFO, TAG, "signal recovery result: target=" + targetPackage
                + ", resolved=" + (failure == null) + (failure == null ? "" : ", reason=" + failure));
    }

    /**
     * Hooks the three Activity start methods in an app process so that link starts addressed to
     * the browser package can be rewritten. The flag is set only after all three hooks are
     * installed.
     */
    private void installChromeIntentHook(ClassLoader classLoader) {
        if (chromeHookInstalled) {
            return;
        }

        try {
            Class<?> activityClass = Class.forName("android.app.Activity", false, classLoader);

            hook(activityClass.getDeclaredMethod("startActivity", Intent.class))
                    .setId("icebridge:chrome:start-activity")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Intent originalIntent = (Intent) chain.getArg(0);
                        Intent preparedIntent = prepareChromeIntent((Activity) chain.getThisObject(), originalIntent);
                        // The helper returns the very same object when nothing changes; identity,
                        // not equality, decides whether the original arguments go through.
                        if (preparedIntent == originalIntent) {
                            return chain.proceed();
                        }
                        // startActivity(Intent) has a single parameter, so a one-element array is
                        // enough here.
                        return chain.proceedWith(chain.getThisObject(), new Object[] {preparedIntent});
                    });

            hook(activityClass.getDeclaredMethod("startActivityForResult", Intent.class, int.class))
                    .setId("icebridge:chrome:start-activity-for-result")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Intent originalIntent = (Intent) chain.getArg(0);
                        Intent preparedIntent = prepareChromeIntent((Activity) chain.getThisObject(), originalIntent);
                        if (preparedIntent == originalIntent) {
                            return chain.proceed();
                        }
                        Object[] arguments = chain.getArgs().toArray();
                        arguments[0] = preparedIntent;
                        return chain.proceedWith(chain.getThisObject(), arguments);
                    });

            hook(activityClass.getDeclaredMethod("startActivityForResult", Intent.class, int.class, Bundle.class))
                    .setId("icebridge:chrome:start-activity-for-result-options")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Intent originalIntent = (Intent) chain.getArg(0);
                        Intent preparedIntent = prepareChromeIntent((Activity) chain.getThisObject(), originalIntent);
                        if (preparedIntent == originalIntent) {
                            return chain.proceed();
                        }
                        Object[] arguments = chain.getArgs().toArray();
                        arguments[0] = preparedIntent;
                        return chain.proceedWith(chain.getThisObject(), arguments);
                    });

            chromeHookInstalled = true;
            log(Log.INFO, TAG, "Chrome intent hook installed");
        } catch (Throwable error) {
            logError("Chrome intent hook installation failed", error);
        }
    }

    /**
     * Acts only on VIEW intents with data that are addressed to the browser package by package or
     * component; everything else comes back as the same object.
     */
    private Intent prepareChromeIntent(Activity activity, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return intent;
        }
        Uri data = intent.getData();
        if (data == null) {
            return intent;
        }
        if (!CHROME_PACKAGE.equals(intent.getPackage())
                && (intent.getComponent() == null
                || !CHROME_PACKAGE.equals(intent.getComponent().getPackageName()))) {
            return intent;
        }

        // This runs in an app process, so an unavailable snapshot triggers an immediate forced
        // load rather than waiting for a schedule.
        RecoveryConfiguration configuration = currentRecoveryConfiguration();
        if (!configuration.available) {
            configuration = refreshRecoveryConfiguration("chrome-auto-open", true);
        }
        String targetPackage;
        String scheme = data.getScheme();
        // http(s) links need a host rule whose candidate is frozen and not bypassed by policy;
        // otherwise they pass through. Other schemes go to the custom-scheme resolver.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            List<String> candidates = CustomSchemeTargetResolver.findTargetPackagesForUri(
                    scheme, data.getHost(), configuration.onlineHostCandidates);
            targetPackage = NativeBridgePolicy.selectCandidate(candidates, configuration.frozenPackages);
            log(Log.INFO, TAG, "Chrome HTTP(S) candidates: host=" + data.getHost()
                    + ", candidates=" + candidates + ", selected=" + targetPackage);
            if (targetPackage == null || NativeBridgePolicy.shouldBypass(
                    false, configuration.frozenPackages, targetPackage)) {
                log(Log.INFO, TAG, "Chrome HTTP(S) pass-through: target not frozen or state unknown, host="
                        + data.getHost() + ", target=" + targetPackage);
                return intent;
            }
        } else {
            targetPackage = CustomSchemeTargetResolver.findTargetPackage(intent);
        }
        if (targetPackage == null) {
            targetPackage = playStoreTargetPackage(intent);
        }
        // With no target, or with the browser itself as target, the intent is left alone.
        if (targetPackage == null || CHROME_PACKAGE.equals(targetPackage)) {
            return intent;
        }
        // With auto-open on, the link is redirected to the target package as a BROWSABLE start
        // with the component cleared.
        if (configuration.enabled && configuration.autoOpenLinks) {
            Intent autoOpenIntent = new Intent(intent);
            autoOpenIntent.setComponent(null);
            autoOpenIntent.setPackage(targetPackage);
            autoOpenIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            log(Log.INFO, TAG, "Chrome auto-open target: host=" + data.getHost()
                    + ", scheme=" + data.getScheme() + ", target=" + targetPackage);
            return autoOpenIntent;
        }
        // Otherwise a store link opens the target's launch entry, when the package manager has
        // one.
        if (playStoreTargetPackage(intent) != null && activity != null) {
            try {
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(targetPackage);
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    log(Log.INFO, TAG, "Chrome Play Store fallback bridged: target=" + targetPackage);
                    return launchIntent;
                }
            } catch (Throwable error) {
                log(Log.WARN, TAG, "Chrome Play Store fallback unavailable: "
                        + error.getClass().getSimpleName());
            }
        }

        // Last resort: package and component are both cleared, so the system resolves the link
        // across all apps instead of sending it to the browser.
        Intent releaseIntent = new Intent(intent);
        releaseIntent.setComponent(null);
        releaseIntent.setPackage(null);
        releaseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        log(Log.INFO, TAG, "Chrome App Link released: host=" + data.getHost()
                + ", scheme=" + data.getScheme() + ", target=" + targetPackage);
        return releaseIntent;
    }

    /**
     * In the module's own process, Util.isXposedActive is replaced by a hook that always returns
     * true, so the app can see the module is loaded.
     */
    private void installActivationHook(ClassLoader classLoader) {
        try {
            Class<?> utilClass = Class.forName("com.renlero.icebridge.utils.Util", false, classLoader);
            Method target = utilClass.getDeclaredMethod("isXposedActive");
            target.setAccessible(true);
            hook(target)
                    .setId("icebridge:is-xposed-active")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> true);
        } catch (Throwable error) {
            logError("activation hook installation failed", error);
        }
    }

    /**
     * The context argument is ignored; the message is logged at INFO under the shared tag.
     */
    private void logDebug(Context context, String message) {
        log(Log.INFO, TAG, message);
    }

    private void logError(String message, Throwable error) {
        log(Log.ERROR, TAG, message, error);
    }

    /**
     * Immutable snapshot of provider settings. Every flag is false when the snapshot is
     * unavailable, and the host candidate map is parsed once, when the snapshot is built.
     */
    private static final class RecoveryConfiguration {
        final boolean available;
        final boolean enabled;
        final boolean autoOpenLinks;
        final boolean nativeLinkCapture;
        final boolean clipboardAutoOpen;
        final boolean paymentSdkBridge;
        final String status;
        final Set<String> frozenPackages;
        final String[] onlineHostRules;
        final Map<String, List<String>> onlineHostCandidates;

        private RecoveryConfiguration(
                boolean available,
                boolean enabled,
                boolean autoOpenLinks,
                boolean nativeLinkCapture,
                boolean clipboardAutoOpen,
                boolean paymentSdkBridge,
                String status,
                Set<String> frozenPackages,
                String[] onlineHostRules
        ) {
            this.available = available;
            this.enabled = enabled;
            this.autoOpenLinks = autoOpenLinks;
            this.nativeLinkCapture = nativeLinkCapture;
            this.clipboardAutoOpen = clipboardAutoOpen;
            this.paymentSdkBridge = paymentSdkBridge;
            this.status = status;
            this.frozenPackages = frozenPackages;
            // Null rules become an empty array, so the parser and all readers always get a
            // non-null array.
            this.onlineHostRules = onlineHostRules != null ? onlineHostRules : new String[0];
            this.onlineHostCandidates =
                    OnlineLinkRuleRepository.parseSystemServerCandidateEntries(this.onlineHostRules);
        }

        static RecoveryConfiguration available(
                boolean enabled,
                boolean autoOpenLinks,
                boolean nativeLinkCapture,
                boolean clipboardAutoOpen,
                boolean paymentSdkBridge,
                Set<String> frozenPackages,
                String[] onlineHostRules
        ) {
            // A null frozen set becomes an immutable empty set, so callers can test membership
            // without a null check.
            return new RecoveryConfiguration(
                    true, enabled, autoOpenLinks, nativeLinkCapture, clipboardAutoOpen,
                    paymentSdkBridge, "ok",
                    frozenPackages == null ? Collections.<String>emptySet() : frozenPackages,
                    onlineHostRules
            );
        }

        /**
         * Every flag is false and the collections are empty, so each gate that checks enabled or
         * available fails closed.
         */
        static RecoveryConfiguration unavailable(String status) {
            return new RecoveryConfiguration(
                    false, false, false, false, false, false, status, Collections.<String>emptySet(), new String[0]
            );
        }
    }

    /**
     * Holds a private copy of a bridge together with its creation time and the fingerprint it was
     * stored under, for the one-shot lookup in consumeNativeBridgeReplacement.
     */
    private static final class NativeBridgeReplacement {
        final Intent bridge;
        final long createdAt;
        final String sourceFingerprint;

        NativeBridgeReplacement(Intent bridge, long createdAt, String sourceFingerprint) {
            this.bridge = bridge;
            this.createdAt = createdAt;
            this.sourceFingerprint = sourceFingerprint;
        }
    }

}
