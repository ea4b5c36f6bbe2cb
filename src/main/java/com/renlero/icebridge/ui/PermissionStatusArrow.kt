/*
 * Shows the unfreeze-service mode chosen from the root flag fixed at construction; a click only
 * sets the shared dialog state to true, leaving it to the caller to show the dialog.
 */
package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.yukonga.miuix.kmp.extra.SuperArrow

internal class PermissionStatusArrow(
    private val root: Boolean,
    private val dialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SuperArrow(
            title = if (root) "Root 模式" else "IceBox 模式",
            summary = "点击切换解冻服务；切换不会自动请求 Root 授权",
            onClick = { dialog.value = true }
        )
    }
}
