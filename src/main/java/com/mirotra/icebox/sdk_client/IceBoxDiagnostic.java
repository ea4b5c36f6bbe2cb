/*
 * Probes the IceBox app and reports one immutable result: a State, the reported work mode, a short
 * detail string and the installed version code. inspect first checks that the package is
 * installed, then that its version code is at least 703, then asks the STATE provider for its work
 * mode through a content-resolver call that carries authorization extras. Each failing step
 * returns early with MODE_NOT_AVAILABLE as the mode, and only a valid, available mode yields
 * WORKING.
 */
package com.mirotra.icebox.sdk_client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Immutable diagnostic snapshot of the IceBox SDK connection.
 */
public final class IceBoxDiagnostic {

    public enum State {
        WORKING,
        NOT_INSTALLED,
        TOO_OLD,
        MODE_NOT_AVAILABLE,
        PROVIDER_UNAVAILABLE,
        PROVIDER_LAUNCH_BLOCKED,
        INVALID_RESPONSE,
        SECURITY_ERROR,
        QUERY_ERROR
    }

    private final State state;
    private final IceBox.WorkMode workMode;
    private final String detail;
    private final int versionCode;

    IceBoxDiagnostic(State state, IceBox.WorkMode workMode, String detail, int versionCode) {
        this.state = state;
        this.workMode = workMode;
        this.detail = detail;
        this.versionCode = versionCode;
    }

    public State getState() {
        return state;
    }

    public IceBox.WorkMode getWorkMode() {
        return workMode;
    }

    public String getDetail() {
        return detail;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Steps run cheapest first, and version stays 0 in the result only when the package is
     * missing.
     */
    static IceBoxDiagnostic inspect(Context context) {
        int version;
        try {
            version = context.getPackageManager()
                    .getPackageInfo("com.mirotra.icebox", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return new IceBoxDiagnostic(State.NOT_INSTALLED, IceBox.WorkMode.MODE_NOT_AVAILABLE,
                    "IceBox package is not installed", 0);
        }
        if (version < 703) {
            return new IceBoxDiagnostic(State.TOO_OLD, IceBox.WorkMode.MODE_NOT_AVAILABLE,
                    "IceBox version is below the supported SDK version", version);
        }
        final Bundle extras = SdkImplement.authorizeExtras(context);
        try {
            final Bundle result = context.getContentResolver()
                    .call(SdkImplement.getStateUri(), "query_mode", null, extras);
            // A null Bundle means the provider gave no answer at all, which is kept apart from an
            // answer that lacks work_mode.
            if (result == null) {
                return new IceBoxDiagnostic(State.PROVIDER_UNAVAILABLE,
                        IceBox.WorkMode.MODE_NOT_AVAILABLE,
                        "IceBox STATE provider returned no response", version);
            }
            final String rawWorkMode = result.getString("work_mode");
            if (rawWorkMode == null) {
                return new IceBoxDiagnostic(State.INVALID_RESPONSE,
                        IceBox.WorkMode.MODE_NOT_AVAILABLE,
                        "IceBox STATE provider did not return work_mode", version);
            }
            final IceBox.WorkMode workMode;
            try {
                // valueOf needs an exact, case-sensitive match with a WorkMode constant name, so
                // any other string throws and is reported as INVALID_RESPONSE.
                workMode = IceBox.WorkMode.valueOf(rawWorkMode);
            } catch (IllegalArgumentException e) {
                return new IceBoxDiagnostic(State.INVALID_RESPONSE,
                        IceBox.WorkMode.MODE_NOT_AVAILABLE,
                        "Unsupported IceBox work_mode: " + trim(rawWorkMode), version);
            }
            // A well-formed MODE_NOT_AVAILABLE reply gets its own state, separate from the parsing
            // failures above.
            if (workMode == IceBox.WorkMode.MODE_NOT_AVAILABLE) {
                return new IceBoxDiagnostic(State.MODE_NOT_AVAILABLE, workMode,
                        "IceBox reported MODE_NOT_AVAILABLE", version);
            }
            return new IceBoxDiagnostic(State.WORKING, workMode,
                    "IceBox STATE provider responded normally", version);
        } catch (SecurityException e) {
            return new IceBoxDiagnostic(State.SECURITY_ERROR,
                    IceBox.WorkMode.MODE_NOT_AVAILABLE, trim(e.getMessage()), version);
        } catch (RuntimeException e) {
            final String detail = e.getClass().getSimpleName() + ": " + trim(e.getMessage());
            // Classifies by message text: either of these two phrases marks a provider that could
            // not be found or whose app could not be launched, and anything else becomes
            // QUERY_ERROR.
            final State state = detail.contains("Failed to find provider info")
                    || detail.contains("Unable to launch app") ? State.PROVIDER_LAUNCH_BLOCKED
                    : State.QUERY_ERROR;
            return new IceBoxDiagnostic(state,
                    IceBox.WorkMode.MODE_NOT_AVAILABLE, detail, version);
        }
    }

    /**
     * Caps text at 160 characters for the detail field, so a 200-character message keeps its first
     * 160, while null or empty text becomes a fixed placeholder.
     */
    private static String trim(String text) {
        if (text == null || text.isEmpty()) {
            return "No additional detail";
        }
        return text.length() > 160 ? text.substring(0, 160) : text;
    }
}
