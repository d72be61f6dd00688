package fr.jalralin.aapreader

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Lance le launcher avec une entrée nulle. */
private fun launchFolderPicker(launcher: ManagedActivityResultLauncher<Uri?, Uri?>) {
    // The result is not returned here; it goes to the callback the launcher was registered with.
    launcher.launch(null)
}

/** Démarre la lecture auto. */
private fun startPlayback(
    scroll: ScrollState,
    isPlaying: MutableState<Boolean>,
    pauseMarkers: MutableState<List<PauseMarkerY>>,
    pauseMarkerIdx: MutableIntState,
    pauseCountdown: MutableLongState,
) = readerScreenPlayStart(scroll, isPlaying, pauseMarkers, pauseMarkerIdx, pauseCountdown)

/** Met la lecture en pause. */
private fun pausePlayback(isPlaying: MutableState<Boolean>) =
    readerScreenPause(isPlaying)

/** Arrête la lecture. */
private fun stopPlayback(
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    pauseCountdown: MutableLongState,
    isPlaying: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    restartFromTop: MutableState<Boolean>,
    pauseMarkerIdx: MutableIntState,
    scroll: ScrollState,
) = readerScreenStop(scope, running, pauseCountdown, isPlaying, paused, restartFromTop, pauseMarkerIdx, scroll)

private fun decreaseFontSize(state: MutableFloatState) {
    // Steps down by 2 sp with a floor of 14, so 15 becomes 14 rather than 13 and 14 stays 14.
    readerScreenLambda49(state, (readerScreenLambda48(state) - 2f).coerceAtLeast(14f))
}

private fun increaseFontSize(state: MutableFloatState) {
    // Steps up by 2 sp with a ceiling of 60, so 59 becomes 60 rather than 61 and 60 stays 60.
    readerScreenLambda49(state, (readerScreenLambda48(state) + 2f).coerceAtMost(60f))
}

/** Passe le drapeau à true. */
private fun markFlagTrue(state: MutableState<Boolean>) {
    readerScreenLambda53(state, true)
}

/** Mémorise le résultat de mise en page du Text. */
private fun onTextLaidOut(state: MutableState<TextLayoutResult?>, it: TextLayoutResult) =
    readerScreenLambda36(state, it)

/**
 * Zone centrale : le texte nettoyé dans un Text scrollable, avec le compte à rebours
 * de pause affiché en haut.
 */
@Composable
private fun readerTextBox(
    aap: ParsedAap,
    scroll: ScrollState,
    textColor: Color,
    countdownColor: Color,
    countdownAccentColor: Color,
    fontSize: MutableFloatState,
    textLayout: MutableState<TextLayoutResult?>,
    isPlaying: MutableState<Boolean>,
    pauseCountdown: MutableLongState,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Line height follows the font size at 1.4x, e.g. 20 sp gives 28 sp. The scroll state used
        // here is the same one passed to the playback helpers.
        Text(
            text = aap.cleanText,
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp)
                .verticalScroll(scroll),
            color = textColor,
            fontSize = readerScreenLambda48(fontSize).sp,
            textAlign = TextAlign.Center,
            lineHeight = (readerScreenLambda48(fontSize) * 1.4f).sp,
            onTextLayout = { onTextLaidOut(textLayout, it) },
        )
        // Compte à rebours pendant une pause en cours de lecture (secondes arrondies au-dessus).
        if (readerScreenLambda29(isPlaying) && readerScreenLambda32(pauseCountdown) > 0L) {
            // Rounds milliseconds up to whole seconds, e.g. 1 ms and 1000 ms both show 1 and 1001
            // ms shows 2; with the > 0 guard above, 0 is never displayed.
            val secsRemaining = ((readerScreenLambda32(pauseCountdown) + 999L) / 1000L).toInt()
            // Declared after the Text inside the Box, so it is drawn over the text and pinned to
            // the top centre.
            PauseCountdownBig(
                secsRemaining,
                countdownColor,
                countdownAccentColor,
                Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

/** Bouton « Dossier » encadré. */
@Composable
private fun AapFolderButton(onClick: () -> Unit) {
    // Clip comes before the background so the translucent fill is cut to the same 14 dp rounded
    // shape as the border.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .height(60.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(
                1.dp,
                MaterialTheme.colorScheme.outline.copy(alpha = 0.65f),
                RoundedCornerShape(14.dp),
            )
            .background(Color(0xFF1A0F0A).copy(alpha = 0.35f)),
        contentPadding = PaddingValues(horizontal = 18.dp),
    ) {
        Text(
            "Dossier",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Grand bouton avec une icône centrée (icône, pas de texte). */
@Composable
private fun AapIconButtonHuge(iconRes: Int, contentDescription: String, onClick: () -> Unit) {
    // Same framing as the folder button, but the button is a fixed 72 dp square with no content
    // padding.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .size(72.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(
                1.dp,
                MaterialTheme.colorScheme.outline.copy(alpha = 0.65f),
                RoundedCornerShape(14.dp),
            )
            .background(Color(0xFF1A0F0A).copy(alpha = 0.35f)),
        contentPadding = PaddingValues(0.dp),
    ) {
        // A 44 dp icon in a 72 dp button leaves 14 dp on each side, and Fit keeps the icon's
        // aspect ratio.
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(44.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
