/*
 * Builds the enhance-mode settings screen as four titled cards of switches and entries, each
 * switch backed by a MutableState the caller supplies. Every switch handler writes the new value
 * into its state first, so the UI recomposes, and then stores it through setPref under a fixed
 * key. The same native, bridge, auto and payment states go to both the basic and the
 * trigger-source columns, so a toggle in one shows up in the other.
 */
package com.renlero.icebridge.ui

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renlero.icebridge.activities.EnhanceModeActivity
import com.renlero.icebridge.activities.PermissionActivity
import com.renlero.icebridge.utils.DiagnosticLogExporter
import com.renlero.icebridge.utils.RecentTaskVisibility
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.extra.SuperArrow
import top.yukonga.miuix.kmp.extra.SuperSwitch

/**
 * Implementing a composable function type lets an instance be passed or called wherever a
 * composable lambda is expected; the states are shared by reference with the caller, so changes
 * made here are visible to it.
 */
internal class EnhanceSettingsContent(
    private val activity: EnhanceModeActivity,
    private val enhanced: MutableState<Boolean>,
    private val bridge: MutableState<Boolean>,
    private val auto: MutableState<Boolean>,
    private val native: MutableState<Boolean>,
    private val payment: MutableState<Boolean>,
    private val clip: MutableState<Boolean>,
    private val frozen: MutableState<Boolean>,
    private val recents: MutableState<Boolean>,
    private val fallback: MutableState<Boolean>,
    private val debug: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionTitle("基础")
        // The column is built and then invoked with the card's content receiver through (this);
        // its arguments are positional, so their order must match the column's constructor.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                EnhanceSwitchesColumn(
                    activity,
                    enhanced,
                    bridge,
                    auto,
                    native,
                    payment
                )(this)
            }
        )

        SectionTitle("触发来源")
        // The argument order here differs from the basic column: native comes before bridge, clip
        // is added and enhanced is left out, so check each position against this column's own
        // constructor.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                EnhanceLinkSwitchesColumn(
                    activity,
                    native,
                    bridge,
                    auto,
                    payment,
                    clip
                )(this)
            }
        )

        SectionTitle("跳转行为")
        // The recents switch also passes the new value to RecentTaskVisibility.apply right after
        // storing it, while the other two switches only update state and preferences.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                SuperSwitch(
                    title = "仅处理被冻结的应用",
                    summary = "推荐开启，避免干预正常运行的应用",
                    checked = frozen.value,
                    onCheckedChange = {
                        frozen.value = it
                        setPref(activity, "only_frozen_link_targets", it)
                    }
                )
                SuperSwitch(
                    title = "不在最近任务中显示 IceBridge",
                    summary = "隐藏临时桥接页与 IceBridge 任务",
                    checked = recents.value,
                    onCheckedChange = {
                        recents.value = it
                        setPref(activity, "hide_bridge_from_recents", it)
                        RecentTaskVisibility.apply(activity, it)
                    }
                )
                SuperSwitch(
                    title = "跳转失败时回退浏览器",
                    summary = "目标应用无法打开时继续打开原网页",
                    checked = fallback.value,
                    onCheckedChange = {
                        fallback.value = it
                        setPref(activity, "link_browser_fallback", it)
                    }
                )
            }
        )

        SectionTitle("权限与诊断")
        // The permissions entry starts PermissionActivity from this activity, and the export entry
        // hands the activity to DiagnosticLogExporter.export; neither changes any state held here.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                SuperArrow(
                    title = "权限与解冻服务",
                    summary = "检查 Root、IceBox、LSPosed，并选择解冻服务",
                    onClick = { activity.startActivity(Intent(activity, PermissionActivity::class.java)) }
                )
                SuperSwitch(
                    title = "LSPosed 模块日志",
                    summary = "仅在排查问题时开启",
                    checked = debug.value,
                    onCheckedChange = {
                        debug.value = it
                        setPref(activity, "module_debug_logging", it)
                    }
                )
                SuperArrow(
                    title = "导出诊断日志",
                    summary = "导出权限、模块和链接自动化诊断",
                    onClick = { DiagnosticLogExporter.export(activity) }
                )
                // Informational entry only; clicking does nothing
                SuperArrow(
                    title = "推荐作用域",
                    summary = "LSPosed 中仅勾选 system；不要勾选微信、QQ、IceBox 或目标应用",
                    onClick = {}
                )
            }
        )
    }
}
