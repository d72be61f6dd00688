/*
 * Loads the first playlist entry without autoplay, or shows a message in the text when the folder
 * gave no files.
 */
package fr.jalralin.aapreader

import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal suspend fun pickFolderLoad(
    playlist: MutableState<List<String>>,
    onReadUri: (Uri) -> String,
    scrollState: ScrollState,
    texteBrut: MutableState<String>,
    currentIndex: MutableIntState,
    playing: MutableState<Boolean>,
    countdownMs: MutableLongState,
    layoutResult: MutableState<TextLayoutResult?>,
    speedMarkersY: MutableState<List<SpeedMarkerY>>,
    pauseMarkersY: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
) {
    // With a non-empty playlist, index 0 is always in range, so loadAt resets playback and scroll
    // to the top.
    if (playlist.value.isNotEmpty()) {
        loadAt(
            onReadUri,
            scrollState,
            playlist,
            texteBrut,
            currentIndex,
            playing,
            countdownMs,
            layoutResult,
            speedMarkersY,
            pauseMarkersY,
            pauseIndex,
            0,
            false
        )
    } else {
        // Only the text is set here; index, markers and scroll keep their values, and the message
        // is parsed and shown like any document.
        texteBrut.value = "Aucun fichier .aap trouvé dans ce dossier."
    }
}
