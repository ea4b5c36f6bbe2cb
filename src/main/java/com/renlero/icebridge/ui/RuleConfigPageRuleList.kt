/*
 * Renders one summary row per target package, showing its merged rule count, distinct host count
 * and distinct source package count.
 */
package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renlero.icebridge.automation.LinkRuleEntry
import com.renlero.icebridge.automation.RuleConfigRepository

@Composable
fun ColumnScope.RuleConfigPageRuleList(
    targets: List<String>,
    effectiveEntries: List<LinkRuleEntry>,
    appsByPackage: Map<String, DeviceRuleApp>,
    drafts: MutableState<List<EditableRule>>,
    editingTarget: MutableState<String?>,
) {
    // Each target's rules come from mergedRulesForTarget combining current drafts with effective
    // entries, and rows follow the order of targets.
    targets.forEach { targetPackage ->
        val draftsForTarget = mergedRulesForTarget(drafts.value, effectiveEntries, targetPackage)
        // Hosts are normalized per rule and then deduplicated across rules, so a host listed by
        // two rules counts once.
        val hostCount = draftsForTarget.flatMap { RuleConfigRepository.normalizeUserHosts(it.hostsText) }
            .distinct()
            .size
        // A blank source package counts as the wildcard "*".
        val sourcePackageCount = draftsForTarget.map { it.sourcePackage.trim().ifEmpty { "*" } }
            .distinct()
            .size
        // getValue throws if a target has no app entry; the remembered click lambda opens that
        // target for editing.
        RuleAppRow(
            appsByPackage.getValue(targetPackage),
            "${draftsForTarget.size} \u6761\u89c4\u5219 \u00b7 $hostCount \u4e2a\u57df\u540d \u00b7 $sourcePackageCount \u4e2a\u53d1\u8d77\u7aef",
            remember(targetPackage) { { editingTarget.value = targetPackage } },
        )
    }
}
