/*
 * A Compose disposable-effect result that, when disposed, clears the activity's rule transfer
 * result listener by setting it to null.
 */
package com.renlero.icebridge.ui

import androidx.compose.runtime.DisposableEffectResult
import com.renlero.icebridge.activities.RuleConfigActivity

class RuleConfigPageOnDispose(
    private val activity: RuleConfigActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.setRuleTransferResultListener(null)
    }
}
