package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.renlero.icebridge.activities.PermissionActivity
import com.renlero.icebridge.utils.Util
import top.yukonga.miuix.kmp.extra.SuperArrow

/**
 * A Card's content, invoked with the card's ColumnScope. It shows the values it was built with, so
 * a new instance is needed to display changed status.
 */
internal class PermissionStatusRootCard(
    private val rootStatus: String,
    private val activity: PermissionActivity,
    private val ice: Boolean,
    private val state: Boolean,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // remember(activity) keeps the same click lambda across recompositions until the activity
        // instance changes.
        SuperArrow(
            title = "Root 权限",
            summary = rootStatus,
            onClick = remember(activity) { { activity.requestRootPermission() } },
        )
        SuperArrow(
            title = "IceBox SDK 权限",
            summary = if (ice) "已授权" else "未授权，点击请求 IceBox SDK 权限",
            onClick = remember(activity) { { activity.requestIceBoxPermission() } },
        )
        InfoRow("IceBox 状态读取", if (state) "已授权" else "未授权或 IceBox 未提供状态权限")
        InfoRow("LSPosed 模块", if (Util.isXposedActive()) "已激活" else "未检测到激活状态")
    }
}
