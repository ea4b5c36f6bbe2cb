/*
 * Lazily creates one immutable broadcast PendingIntent aimed at StateReceiver and caches it in a
 * static field for reuse.
 */
package com.mirotra.icebox.sdk_client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

final class AuthorizeUtil {
    // IceBox 官方应用，向 Client 通信用的 RequestCode
    private static final int RECEIVER_REQUEST_CODE = 819;

    private static PendingIntent authorizePendingIntent;

    private AuthorizeUtil() {
        // nothing to do
    }

    /**
     * Synchronized so concurrent first calls create only one intent; later calls ignore their
     * context argument and return the cached one.
     */
    synchronized static PendingIntent getAuthorizedPI(Context context) {
        if (authorizePendingIntent == null) {
            authorizePendingIntent = PendingIntent.getBroadcast(context, RECEIVER_REQUEST_CODE,
                new Intent(context, StateReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        }
        return authorizePendingIntent;
    }
}
