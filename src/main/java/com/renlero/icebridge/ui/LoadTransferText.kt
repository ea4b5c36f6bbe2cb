/*
 * Suspends while readTransferText reads transfer text from the given Uri.
 */
package com.renlero.icebridge.ui

import android.net.Uri
import com.renlero.icebridge.activities.RuleConfigActivity

suspend fun loadTransferText(activity: RuleConfigActivity, uri: Uri): String =
    readTransferText(activity, uri)
