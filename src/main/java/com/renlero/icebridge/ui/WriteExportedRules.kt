/*
 * Exports the manual rule entries as JSON and writes it as UTF-8 bytes to the document at the
 * given URI.
 */
package com.renlero.icebridge.ui

import android.net.Uri
import com.renlero.icebridge.activities.RuleConfigActivity
import com.renlero.icebridge.automation.RuleConfigRepository
import com.renlero.icebridge.automation.RuleConfigTransfer

suspend fun writeExportedRules(activity: RuleConfigActivity, uri: Uri) {
    val json = RuleConfigTransfer.exportJson(
        RuleConfigRepository.manualRuleEntriesForTransfer(activity)
    )
    // If openOutputStream returns null, an IllegalStateException is thrown; otherwise use closes
    // the stream after writing.
    activity.contentResolver.openOutputStream(uri)?.use { output ->
        output.write(json.toByteArray(Charsets.UTF_8))
    } ?: throw IllegalStateException("无法打开目标文件")
}
