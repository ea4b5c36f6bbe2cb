// Stand-in for the Miuix UI library's Scaffold (top.yukonga.miuix.kmp.basic.Scaffold), not served
// by any registry here: a Material 3 scaffold with a top bar.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.material3.Scaffold as MaterialScaffold

@Composable
fun Scaffold(
    topBar: @Composable () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    MaterialScaffold(topBar = topBar, content = content)
}
