package fr.jalralin.aapreader

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AapPillBig(
    text: String,
    onClick: () -> Unit
) {
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    // A 999.dp corner radius is clamped to half the button's height, so the ends stay fully
    // rounded whatever the text width. Clipping first keeps the translucent background inside that
    // pill shape.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .sizeIn(minWidth = 64.dp, minHeight = 56.dp)
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, outline.copy(alpha = 0.65f), RoundedCornerShape(999.dp))
            .background(Color.Black.copy(alpha = 0.20f)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
    ) {
        Text(
            text = text,
            color = primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun AapPrompterFullButtonHuge(
    onClick: () -> Unit
) {
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    // A fixed 72.dp square with zero content padding keeps the default TextButton padding from
    // crowding the single glyph.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .size(72.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, outline.copy(alpha = 0.65f), RoundedCornerShape(14.dp))
            .background(Color.Black.copy(alpha = 0.20f)),
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(
            text = "⛶",
            color = primary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
@Composable
private fun PauseCountdownBig(seconds: Int, fg: Color, br: Color, modifier: Modifier = Modifier) {
    // 0xCC000000 is ARGB: black at about 80% opacity (0xCC is 204 of 255), so the countdown stays
    // readable over any content.
    Surface(
        modifier = modifier.padding(top = 14.dp),
        shape = RoundedCornerShape(14.dp),
        tonalElevation = 8.dp,
        color = Color(0xCC000000),
        border = BorderStroke(1.dp, br.copy(alpha = 0.55f))
    ) {
        // seconds is shown unchanged and is not clamped here.
        Text(
            text = "PAUSE  ${seconds} s",
            color = fg,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp)
        )
    }
}


/**
 * Strings can be stored in a saved-state Bundle, so the list is saved and restored as-is. This
 * lets rememberSaveable keep the playlist across configuration changes.
 */
private fun playlistSaver(): Saver<List<String>, Any> {
    return listSaver<List<String>, String>(
        save = { it },
        restore = { it }
    )
}
