// Stand-in for the Miuix UI library's SuperSwitch (top.yukonga.miuix.kmp.extra.SuperSwitch), not
// served by any registry here: a row with a title, a summary and a switch.
package top.yukonga.miuix.kmp.extra

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Clicking the row or the switch calls onCheckedChange with the opposite of checked; the switch
 * shows whatever checked the caller passes.
 */
@Composable
fun SuperSwitch(
    title: String,
    summary: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SuperTitle(title, summary)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
