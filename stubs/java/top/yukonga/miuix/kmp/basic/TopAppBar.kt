// Stand-in for the Miuix UI library's TopAppBar (top.yukonga.miuix.kmp.basic.TopAppBar), not
// served by any registry here: a Material 3 top app bar with a text title and actions.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material3.TopAppBar as MaterialTopAppBar

/**
 * Shows the large title, as an expanded (unscrolled) bar does; it defaults to the title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopAppBar(
    title: String,
    largeTitle: String = title,
    actions: @Composable RowScope.() -> Unit = {},
) {
    MaterialTopAppBar(title = { Text(largeTitle) }, actions = actions)
}
