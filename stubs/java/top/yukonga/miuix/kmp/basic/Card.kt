// Stand-in for the Miuix UI library's Card (top.yukonga.miuix.kmp.basic.Card), not served by any
// registry here: a Material 3 card holding a column of content.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.material3.Card as MaterialCard

@Composable
fun Card(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    MaterialCard(modifier = modifier, content = content)
}
