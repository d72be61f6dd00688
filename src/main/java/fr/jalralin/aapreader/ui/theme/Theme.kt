/*
 * Wraps content in one Material 3 theme that always uses the dark palette and the custom
 * Typography.
 */
package fr.jalralin.aapreader.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed, such as error and tertiary, keep the darkColorScheme defaults rather than
 * palette colors.
 */
private val AapDarkScheme = darkColorScheme(
    primary = Gold,
    onPrimary = Brown1,
    secondary = GoldSoft,
    onSecondary = Brown1,
    background = Black0,
    onBackground = TextMain,
    surface = Brown0,
    onSurface = TextMain,
    surfaceVariant = Brown1,
    onSurfaceVariant = TextSoft,
    outline = Outline,
)

@Composable
fun AapReaderTheme(content: @Composable () -> Unit) {
    // No light scheme is offered, so the system dark-mode setting never changes these colors.
    MaterialTheme(
        colorScheme = AapDarkScheme,
        typography = Typography,
        content = content,
    )
}
