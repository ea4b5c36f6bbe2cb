package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renlero.icebridge.activities.EnhanceModeActivity
import com.renlero.icebridge.services.ClipboardLinkService
import top.yukonga.miuix.kmp.extra.SuperSwitch

/**
 * Switches for link capture sources, written under native_link_capture, payment_sdk_bridge and
 * clipboard_auto_open.
 */
internal class EnhanceLinkSwitchesColumn(
    private val activity: EnhanceModeActivity,
    private val nativeState: MutableState<Boolean>,
    private val bridgeState: MutableState<Boolean>,
    private val autoState: MutableState<Boolean>,
    private val paymentState: MutableState<Boolean>,
    private val clipState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            SuperSwitch(
                title = "内置链接捕获",
                summary = "通过 system 作用域捕获系统中的 HTTPS 链接",
                checked = nativeState.value,
                onCheckedChange = remember(activity) {
                    { value ->
                        if (value) ensurePrerequisites(bridgeState, activity, autoState)
                        // ensurePrerequisites runs only when enabling, and before this switch's own
                        // state changes. Turning the switch off never touches the bridge or
                        // auto-open states.
                        nativeState.value = value
                        setItem(activity, "native_link_capture", value)
                    }
                }
            )

            SuperSwitch(
                title = "支付 SDK 桥接",
                summary = "处理支付类 H5 拉起和已冻结支付应用",
                checked = paymentState.value,
                onCheckedChange = remember(activity) {
                    { value ->
                        if (value) ensurePrerequisites(bridgeState, activity, autoState)
                        // Same rule as native capture: ensurePrerequisites runs only on enable,
                        // before the state and key change.
                        paymentState.value = value
                        setItem(activity, "payment_sdk_bridge", value)
                    }
                }
            )

            SuperSwitch(
                title = "剪贴板链接自动打开",
                summary = "复制支持的链接后自动处理",
                checked = clipState.value,
                onCheckedChange = remember(activity) {
                    { value ->
                        clipState.value = value
                        setItem(activity, "clipboard_auto_open", value)
                        // Called whether the switch is turned on or off, always after the value
                        // has been passed to setItem.
                        ClipboardLinkService.update(activity)
                    }
                }
            )
        }
    }
}
