/*
 * Parses imported rule text into link rule entries through RuleConfigTransfer.importJson.
 */
package com.renlero.icebridge.ui

import com.renlero.icebridge.automation.LinkRuleEntry
import com.renlero.icebridge.automation.RuleConfigTransfer

suspend fun importRuleText(text: String): List<LinkRuleEntry> = RuleConfigTransfer.importJson(text)
