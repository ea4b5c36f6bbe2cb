/*
 * Renders one row of the target picker list by index and reports the chosen app's package name
 * through onChoose.
 */
package com.renlero.icebridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TargetPickerItemContent(
    private val items: List<DeviceRuleApp>,
    private val existingTargets: Set<String>,
    private val onChoose: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // The second argument is the package name, with a suffix appended only when that package
        // is already in existingTargets.
        RuleAppRow(
            app,
            app.packageName +
                if (app.packageName in existingTargets) " · 已有规则" else "",
            { onChoose(app.packageName) },
        )
    }
}
