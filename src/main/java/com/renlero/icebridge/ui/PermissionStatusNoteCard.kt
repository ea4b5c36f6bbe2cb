/*
 * Renders the notes card body: a fixed recommendation row, then a refresh entry whose click calls
 * the activity's refreshPermissionStatus.
 */
package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.renlero.icebridge.activities.PermissionActivity
import top.yukonga.miuix.kmp.extra.SuperArrow

internal class PermissionStatusNoteCard(
    private val activity: PermissionActivity,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        InfoRow("推荐配置", "使用 IceBox 时选择 IceBox 模式；仅需要通过 su 直接冻结或解冻时再选择 Root 模式。")
        // The click lambda is remembered per activity, so recompositions reuse one callback until
        // the activity instance changes.
        SuperArrow(
            title = "刷新状态",
            summary = "重新检查 Root、IceBox 与 LSPosed",
            onClick = remember(activity) { { activity.refreshPermissionStatus() } },
        )
    }
}
