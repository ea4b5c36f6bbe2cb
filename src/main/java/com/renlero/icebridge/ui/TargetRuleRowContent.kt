/*
 * Renders the editable fields of one rule inside a card and writes every change back into the
 * shared rows state. The field and toggle callbacks assign a new list built by replaceAt from
 * index and a copy of row with one property changed, so the state holds a new value and Compose
 * recomposes. Delete instead filters that position out. Because each callback copies the row
 * captured at composition, index and row must point at the same entry of rows.
 */
package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Card content editing the rule at [index] of [rows]; every edit replaces that entry with a modified copy of [row].
 */
@Composable
internal fun ColumnScope.TargetRuleRowContent(
    index: Int,
    row: EditableRule,
    rows: MutableState<List<EditableRule>>,
    targetPackage: String,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The index is zero-based, so the first rule is labelled 1.
        Text("规则 ${index + 1}", fontSize = 15.sp)
        TextField(
            value = row.sourcePackage,
            onValueChange = { value ->
                rows.value = rows.value.replaceAt(index, row.copy(sourcePackage = value))
            },
            modifier = Modifier.fillMaxWidth(),
            label = "发起应用包名（* 为任意）",
            singleLine = true,
        )
        // The target package is only displayed here, and no callback in this card changes it.
        Text("目标应用：$targetPackage", fontSize = 13.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        TextField(
            value = row.hostsText,
            onValueChange = { value ->
                rows.value = rows.value.replaceAt(index, row.copy(hostsText = value))
            },
            modifier = Modifier.fillMaxWidth(),
            label = "域名或 HTTP(S) URL",
            maxLines = 7,
            minLines = 3,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any conversion value other than fixed_deep_link, including none or an unrecognised
            // string, is shown as keeping the HTTP(S) URL.
            Text(
                text = "URL 转换：" + if (row.conversion == "fixed_deep_link") "固定 Deep Link" else "保留 HTTP(S) URL",
                modifier = Modifier.padding(end = 8.dp),
                fontSize = 13.sp,
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            )
            // An unrecognised conversion value becomes fixed_deep_link on the first press and then
            // alternates with none.
            TextButton(
                onClick = {
                    // Toggles between keeping the HTTP(S) URL and converting it to a fixed deep link
                    val nextConversion = if (row.conversion == "fixed_deep_link") "none" else "fixed_deep_link"
                    rows.value = rows.value.replaceAt(index, row.copy(conversion = nextConversion))
                },
            ) {
                Text("切换")
            }
        }
        TextField(
            value = row.note,
            onValueChange = { value ->
                rows.value = rows.value.replaceAt(index, row.copy(note = value))
            },
            modifier = Modifier.fillMaxWidth(),
            label = "备注（可选）",
            singleLine = true,
        )
        // Removal is by position, so later rules shift down by one, and rule 3 becomes rule 2 on
        // the next composition.
        TextButton(
            onClick = {
                rows.value = rows.value.filterIndexed { ruleIndex, _ -> ruleIndex != index }
            },
        ) {
            Text("删除此规则")
        }
    }
}
