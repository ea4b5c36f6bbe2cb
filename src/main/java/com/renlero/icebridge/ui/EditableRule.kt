/*
 * Holds a rule's fields as editable state; only the source package is required, and the companion
 * builds a filled-in copy from a LinkRuleEntry.
 */
package com.renlero.icebridge.ui

import com.renlero.icebridge.automation.LinkRuleEntry

data class EditableRule(
    val sourcePackage: String,
    val targetPackage: String = "",
    val hostsText: String = "",
    val conversion: String = "none",
    val note: String = ""
) {
    companion object {
        fun from(entry: LinkRuleEntry): EditableRule {
            return EditableRule(
                sourcePackage = entry.sourcePackage,
                targetPackage = entry.targetPackage,
                hostsText = entry.host,
                conversion = entry.urlConversion,
                note = entry.note
            )
        }
    }
}
