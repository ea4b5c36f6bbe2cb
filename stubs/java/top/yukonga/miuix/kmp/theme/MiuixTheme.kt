// Stand-in for the Miuix UI library's theme (top.yukonga.miuix.kmp.theme.MiuixTheme), not served
// by any registry here: the theme composable and the colours IceBridge reads, over Material 3.
package top.yukonga.miuix.kmp.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * The colours IceBridge reads from the theme, taken from the current Material colour scheme.
 */
class Colors(
    val primary: Color,
    val onSurfaceVariantSummary: Color,
)

object MiuixTheme {
    val colorScheme: Colors
        @Composable
        @ReadOnlyComposable
        get() = Colors(
            primary = MaterialTheme.colorScheme.primary,
            onSurfaceVariantSummary = MaterialTheme.colorScheme.onSurfaceVariant,
        )
}

@Composable
fun MiuixTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
