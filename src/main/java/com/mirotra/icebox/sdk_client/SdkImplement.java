/*
 * Holds the two IceBox provider URIs and builds the Bundle that every SDK call starts from.
 * authorizeExtras puts AuthorizeUtil's PendingIntent under the authorize key, and
 * IceBox.setAppEnabledSettings then adds its own extras to that same Bundle before calling the SDK
 * URI.
 */
package com.mirotra.icebox.sdk_client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Addresses of IceBox's providers and the authorisation every call carries.
 */
final class SdkImplement {
    static final String EXTRA_AUTHORIZE = "authorize";

    private static final Uri SDK_URI = Uri.parse("content://com.mirotra.icebox.SDK");
    private static final Uri STATE_URI = Uri.parse("content://com.mirotra.icebox.STATE");

    private SdkImplement() {
        // nothing to do
    }

    /**
     * Answers "set_enabled"; guarded by the permission com.mirotra.icebox.SDK.
     */
    static Uri getSdkUri() {
        return SDK_URI;
    }

    /**
     * Answers "query_mode"; guarded by the permission com.mirotra.icebox.STATE.
     */
    static Uri getStateUri() {
        return STATE_URI;
    }

    /**
     * The PendingIntent identifies the calling app to IceBox, which reads its creator package.
     */
    static Bundle authorizeExtras(Context context) {
        // A new Bundle on every call, so one call's extras never reach another call.
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_AUTHORIZE, AuthorizeUtil.getAuthorizedPI(context));
        return extras;
    }
}
