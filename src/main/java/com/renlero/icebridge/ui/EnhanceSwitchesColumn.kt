package com.renlero.icebridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renlero.icebridge.activities.EnhanceModeActivity
import top.yukonga.miuix.kmp.extra.SuperSwitch

/**
 * Top switches of the enhance mode screen. The caller owns the state holders, and each handler
 * updates its state and passes the same value to setItem under a fixed key.
 */
internal class EnhanceSwitchesColumn(
    private val activity: EnhanceModeActivity,
    private val enhancedState: MutableState<Boolean>,
    private val bridgeState: MutableState<Boolean>,
    private val autoState: MutableState<Boolean>,
    private val nativeState: MutableState<Boolean>,
    private val paymentState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Handlers are remembered with the activity as the only key, so one lambda is reused
            // across recompositions.
            SuperSwitch(
                title = "启用增强模式",
                summary = "关闭后暂停所有链接自动处理",
                checked = enhancedState.value,
                onCheckedChange = remember(activity) {
                    { value ->
                        enhancedState.value = value
                        // The state is set before setItem so the switch shows the new value at the
                        // next recomposition.
                        setItem(activity, "enhance_mode_enabled", value)
                    }
                }
            )

            // This handler does not set bridgeState itself; it passes every related state to
            // setBridge.
            SuperSwitch(
                title = "启用链接桥接",
                summary = "自动识别网址、解冻目标应用并打开",
                checked = bridgeState.value,
                onCheckedChange = remember(activity) {
                    { value -> setBridge(bridgeState, activity, autoState, nativeState, paymentState, value) }
                }
            )

            SuperSwitch(
                title = "点击后自动打开应用",
                summary = "不需要再点击“在 App 中打开”",
                checked = autoState.value,
                onCheckedChange = remember(activity) {
                    { value ->
                        autoState.value = value
                        setItem(activity, "auto_open_links", value)
                    }
                }
            )
        }
    }
}
