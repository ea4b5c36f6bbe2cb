/*
 * Ignores every broadcast it receives; its only role is to be the component that the authorisation
 * PendingIntent points at.
 */
package com.mirotra.icebox.sdk_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the authorisation PendingIntent (see AuthorizeUtil). IceBox only reads who created
 * it, so nothing arrives here that needs handling.
 */
public class StateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // nothing to do
    }
}
