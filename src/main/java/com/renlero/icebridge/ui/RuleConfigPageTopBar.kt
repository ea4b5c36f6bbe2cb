/*
 * Builds the page's top app bar with fixed titles and passes every callback and state holder
 * unchanged to RuleConfigPageTopBarActions, which renders the action area.
 */
package com.renlero.icebridge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renlero.icebridge.activities.RuleConfigActivity
import top.yukonga.miuix.kmp.basic.TopAppBar

@Composable
fun RuleConfigPageTopBar(
    activity: RuleConfigActivity,
    saveRules: () -> Unit,
    pullRules: () -> Unit,
    showEffectiveRules: MutableState<Boolean>,
    status: MutableState<String>,
    pullInProgress: MutableState<Boolean>,
) {
    // The short and large titles are fixed strings, so only the actions slot depends on the page's
    // state and callbacks.
    TopAppBar(
        title = "\u89c4\u5219",
        largeTitle = "\u5e94\u7528\u89c4\u5219",
        actions = {
            RuleConfigPageTopBarActions(
                activity = activity,
                saveRules = saveRules,
                pullRules = pullRules,
                showEffectiveRules = showEffectiveRules,
                status = status,
                pullInProgress = pullInProgress,
            )
        },
    )
}
