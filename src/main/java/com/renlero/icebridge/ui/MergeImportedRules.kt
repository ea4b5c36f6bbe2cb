/*
 * Suspends while RuleConfigRepository.mergeImportedManualRules merges the imported entries as
 * manual rules, given the activity, and returns whatever that merge returns.
 */
package com.renlero.icebridge.ui

import com.renlero.icebridge.activities.RuleConfigActivity
import com.renlero.icebridge.automation.LinkRuleEntry
import com.renlero.icebridge.automation.RuleConfigRepository

suspend fun mergeImportedRules(activity: RuleConfigActivity, entries: List<LinkRuleEntry>) =
    RuleConfigRepository.mergeImportedManualRules(activity, entries)
