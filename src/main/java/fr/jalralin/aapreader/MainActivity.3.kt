package fr.jalralin.aapreader

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun createStringState(): MutableState<String> = mutableStateOf("")

private fun readString(state: MutableState<String>): String = state.value

fun createStringListState(): MutableState<List<String>> = mutableStateOf(emptyList())

fun readStringList(state: MutableState<List<String>>): List<String> = state.value

fun createCurrentIndexState(): MutableIntState = mutableIntStateOf(0)

private fun readCurrentIndex(state: MutableIntState): Int = state.intValue

fun createStringState2(): MutableState<String> = mutableStateOf("")

private fun readString2(state: MutableState<String>): String = state.value

private fun readPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun writePlaying(state: MutableState<Boolean>, isPlaying: Boolean) {
    state.value = isPlaying
}

private fun readElapsedMs(state: MutableLongState): Long = state.longValue

private fun readLayout(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

private fun readSpeedMarkers(state: MutableState<List<SpeedMarkerY>>): List<SpeedMarkerY> =
    state.value

private fun readPauseMarkers(state: MutableState<List<PauseMarkerY>>): List<PauseMarkerY> =
    state.value

private fun readPauseIndex(state: MutableIntState): Int = state.intValue

fun createFloatState(): MutableFloatState = mutableFloatStateOf(26f)

private fun readFloat(state: MutableFloatState): Float = state.floatValue

private fun readActive(state: MutableState<Boolean>): Boolean = state.value

private fun writeActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createActiveState(): MutableState<Boolean> = mutableStateOf(false)

fun clearActive(state: MutableState<Boolean>) = writeActive(state, false)

private fun resetPlaybackState(
    playing: MutableState<Boolean>,
    elapsed: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState
) {
    writePlaying(playing, false)
    writeElapsedMs(elapsed, 0L)
    writeLayout(layout, null)
    writeSpeedMarkers(speedM, emptyList())
    writePauseMarkers(pauseM, emptyList())
    writePauseIndex(pauseIndex, 0)
}

/**
 * Sets pauseIndex to the first pause marker lying below the current scroll offset. With marker y
 * values [0, 500, 1200] and scroll 600 this gives 2; past the last marker it gives size, meaning
 * none are left.
 */
private fun recomputePauseIndexFromScroll(
    scroll: ScrollState,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState
) {
    val y = scroll.value.toFloat()
    val idx = readPauseMarkers(pauseM).indexOfFirst { it.y > y }
    // indexOfFirst returns -1 when no marker is below, so size is used instead.
    writePauseIndex(pauseIndex, if (idx == -1) readPauseMarkers(pauseM).size else idx)
}

private suspend fun loadAt(
    readText: (Uri) -> String,
    scroll: ScrollState,
    docUris: MutableState<List<String>>,
    pathState: MutableState<String>,
    currentIndex: MutableIntState,
    playing: MutableState<Boolean>,
    elapsed: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    index: Int,
    autoplay: Boolean
) {
    // An out-of-range index, including any index into an empty list, leaves every state unchanged.
    if (index !in readStringList(docUris).indices) return
    val u = Uri.parse(readStringList(docUris)[index])

    // The new text is written before the reset, so the old markers and layout are cleared along
    // with the change of document.
    writeString2(pathState, readText(u))
    writeCurrentIndex(currentIndex, index)

    // reset onglet: stop + clear markers + scroll début
    resetPlaybackState(playing, elapsed, layout, speedM, pauseM, pauseIndex)
    scroll.scrollTo(0)

    // This must come after the reset, which always sets playing to false.
    if (autoplay) {
        writePlaying(playing, true)
    }
}

private suspend fun loadNextOrStop(
    currentIndex: MutableIntState,
    docUris: MutableState<List<String>>,
    readText: (Uri) -> String,
    scroll: ScrollState,
    pathState: MutableState<String>,
    playing: MutableState<Boolean>,
    elapsed: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState
) {
    // Only the next index is tried; the index is not wrapped around.
    val next = readCurrentIndex(currentIndex) + 1
    if (next < readStringList(docUris).size) {
        loadAt(
            readText,
            scroll,
            docUris,
            pathState,
            currentIndex,
            playing,
            elapsed,
            layout,
            speedM,
            pauseM,
            pauseIndex,
            next,
            true
        )
    } else {
        // At the last document, playback stops and that document stays loaded.
        writePlaying(playing, false)
    }
}

private fun CoroutineScope.stop(
    playing: MutableState<Boolean>,
    elapsed: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    scroll: ScrollState
) {
    // State is cleared right away, but scrollTo suspends, so the scroll to the top runs in a
    // coroutine launched on this scope.
    resetPlaybackState(playing, elapsed, layout, speedM, pauseM, pauseIndex)
    launch { scroll.scrollTo(0) }
}

private fun playStart(
    scroll: ScrollState,
    playing: MutableState<Boolean>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    elapsed: MutableLongState
) {
    // A second start while playing returns here, so elapsed and pauseIndex keep their values.
    if (readPlaying(playing)) return
    // The index follows the current scroll, so resuming after a manual scroll targets the next
    // marker below.
    recomputePauseIndexFromScroll(scroll, pauseM, pauseIndex)

    // si 0 et première pause est très proche du haut -> saute son temps
    if (scroll.value == 0) {
        readPauseMarkers(pauseM).firstOrNull()?.let { first ->
            if (first.y <= 1f) {
                // Elapsed is set to the marker's ms, and index 1 marks marker 0 as already passed.
                writeElapsedMs(elapsed, first.ms)
                writePauseIndex(pauseIndex, 1)
            }
        }
    }
    writePlaying(playing, true)
}

private fun pause(playing: MutableState<Boolean>) {
    writePlaying(playing, false)
}

private fun togglePlayPause(
    playing: MutableState<Boolean>,
    scroll: ScrollState,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    elapsed: MutableLongState
) {
    if (readPlaying(playing)) pause(playing) else playStart(
        scroll,
        playing,
        pauseM,
        pauseIndex,
        elapsed
    )
}

private fun pickFolder(
    resolver: ContentResolver,
    scope: CoroutineScope,
    selectedFolder: MutableState<String>,
    docUris: MutableState<List<String>>,
    readText: (Uri) -> String,
    scroll: ScrollState,
    pathState: MutableState<String>,
    currentIndex: MutableIntState,
    playing: MutableState<Boolean>,
    elapsed: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    uri: Uri?
) {
    // A null uri means nothing was picked, and all state is left as it was.
    if (uri == null) return

    // Permission de lecture persistante si possible (SAF)
    try {
        // Without the persistable grant, access may be lost later; a failure here does not stop
        // the folder from loading.
        resolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (_: Throwable) {
        // échec ignoré
    }

    // Conserver l’URI arbre sélectionné
    writeString(selectedFolder, uri.toString())

    // Construire la liste des URI .aap
    writeStringList(docUris, listAapInTreeFolder(resolver, uri).map { it.uriStr })

    // Charger le tout premier si existe
    scope.launch {
        // The first file is loaded without autoplay. If no .aap files were found, loadAt returns
        // early.
        loadAt(
            readText, scroll, docUris, pathState, currentIndex, playing, elapsed, layout,
            speedM, pauseM, pauseIndex, 0, false
        )
    }
}

private fun onLayoutChanged(layout: MutableState<TextLayoutResult?>, result: TextLayoutResult) {
    writeLayout(layout, result)
}
