/*
 * Draws five toolbar icons for the rule configuration page through RuleToolbarIcon, each with a
 * label, an enabled flag and a click action. Save and pull only call the lambdas passed in, and
 * the info icon sets showEffectiveRules to true. Import and export first set the status text and
 * then hand a document picker intent to the activity.
 */
package com.renlero.icebridge.ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renlero.icebridge.R
import com.renlero.icebridge.activities.RuleConfigActivity

/**
 * Save, pull, effective rules, import and export. The picked file or folder comes back through
 * the page's transfer listener.
 */
@Composable
fun RuleConfigPageTopBarActions(
    activity: RuleConfigActivity,
    saveRules: () -> Unit,
    pullRules: () -> Unit,
    showEffectiveRules: MutableState<Boolean>,
    status: MutableState<String>,
    pullInProgress: MutableState<Boolean>,
) {
    RuleToolbarIcon(R.drawable.ic_round_check, "保存规则", true, saveRules)
    // Pulling is disabled until the running pull reports back.
    RuleToolbarIcon(R.drawable.ic_round_cloud_upload, "拉取在线规则", !pullInProgress.value, pullRules)
    RuleToolbarIcon(R.drawable.ic_round_info, "查看生效规则", true) { showEffectiveRules.value = true }
    RuleToolbarIcon(R.drawable.ic_archive, "导入规则", true) {
        status.value = "请选择要导入的 JSON 规则文件"
        // The picker is asked for application/json documents only.
        activity.launchRuleImport(documentsUiIntent(activity, Intent.ACTION_OPEN_DOCUMENT, "application/json"))
    }
    // The export file is created inside the picked folder.
    RuleToolbarIcon(R.drawable.ic_archive, "导出规则", true) {
        status.value = "请选择导出规则的目录"
        activity.launchRuleExport(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
    }
}
