/*
 * Shows two fixed explanatory lines and then the current status message inside the caller's
 * column, each with 16 dp side padding and the summary text colour.
 */
package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun ColumnScope.RuleConfigPageStatusCard(status: MutableState<String>) {
    // The first line uses 14 sp text and 12 dp top padding to open the card, with no bottom
    // padding, so the next line sits 6 dp below.
    Text(
        text = "\u89c4\u5219\u6309\u8981\u6253\u5f00\u7684\u76ee\u6807\u5e94\u7528\u5206\u7ec4\u3002\u6bcf\u6761\u89c4\u5219\u4ecd\u4f1a\u4fdd\u7559\u53d1\u8d77\u5e94\u7528\u3001\u57df\u540d / URL\u3001URL \u8f6c\u6362\u548c\u6765\u6e90\u4fe1\u606f\u3002",
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 14.sp,
    )
    // The second fixed line is smaller, at 13 sp, with the same 6 dp gap above it.
    Text(
        text = "\u4f18\u5148\u7ea7\uff1a\u624b\u52a8\u89c4\u5219 > \u5728\u7ebf\u89c4\u5219 > \u5185\u7f6e\u89c4\u5219\uff1b\u540c\u4e00\u76ee\u6807\u5e94\u7528\u53ef\u4ee5\u6709\u591a\u6761\u89c4\u5219\u3002",
        modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 0.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 13.sp,
    )
    // Reading status.value here makes this Text recompose whenever the status changes, and its 12
    // dp bottom padding closes the card.
    Text(
        text = status.value,
        modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 12.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 13.sp,
    )
}
