/*
 * Runs a teleprompter over a folder of documents the user picks through the system folder picker.
 * The activity gives the screen a reader that turns a URI into text. ReaderScreen keeps the
 * folder, playlist, current index and raw text in saveable state, and re-parses the raw text
 * whenever it changes. The laid-out Text turns the parsed text offsets into pixel markers. A play
 * loop then scrolls at the marker speeds, stops for timed pauses, and moves on to the next
 * playlist entry at the end. State lives in holders passed to top-level helpers such as loadAt,
 * playStart and stop, which write those holders directly.
 */
package fr.jalralin.aapreader

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import fr.jalralin.aapreader.ui.theme.AapReaderTheme
import fr.jalralin.aapreader.ui.theme.Brown1
import org.json.JSONObject
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.core.net.toUri
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import android.content.ContentResolver
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.sizeIn

/**
 * Hosts the Compose reader; the only activity-specific work is reading a document URI into a
 * string.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars, so the full-screen overlay can hide them and
        // use the whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            AapReaderTheme {
                ReaderScreen(
                    onReadUri = { uri -> readAapOrText(uri) }
                )
            }
        }
    }
    /**
     * Reads the whole stream as UTF-8; a null stream or any read error gives an empty string. If
     * the content is a JSON object with a "text" key, that value is returned; otherwise the raw
     * content is returned. For example, {"text":"Bonjour"} gives Bonjour, while plain Bonjour
     * fails JSON parsing and comes back unchanged.
     */
    private fun readAapOrText(uri: Uri): String {
        val s = try {
            contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        } catch (e: Exception) {
            ""
        }
        // Any parse failure, including non-JSON text, falls back to the raw string, so plain text
        // files still open.
        return try {
            val obj = JSONObject(s)
            if (obj.has("text")) obj.getString("text") else s
        } catch (e: Throwable) {
            s
        }
    }
}

/**
 * Saves the playlist as a plain list and casts each restored element back to String, so
 * rememberSaveable can keep the playlist across activity recreation.
 */
private val playlistSaver: Saver<List<String>, Any> =
    listSaver<List<String>, Any>(
        save = { list -> list.toList() },
        restore = { restored -> restored.map { it as String } }
    )

/**
 * Saveable holders keep folder, playlist, index, text, font size and overlay mode across
 * recreation. The playback holders use plain remember, so playback always restarts stopped, with
 * no markers or layout.
 */
@Composable
fun ReaderScreen(onReadUri: (Uri) -> String) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    val view = LocalView.current
    // The cast requires the hosting context to be a ComponentActivity, and fails otherwise; the
    // window and content resolver come from it.
    val activity = view.context as ComponentActivity
    val cr = activity.contentResolver


    /* ---------- ÉTAT ---------- */

    var folderUriStr by rememberSaveable { mutableStateOf("") }

    // The holder itself is kept, not just its value, because the top-level helpers take
    // MutableState parameters and write into it.
    val playlistState = rememberSaveable(stateSaver = playlistSaver) { mutableStateOf(emptyList<String>()) }
    var playlist by playlistState


    val currentIndexState = rememberSaveable { mutableIntStateOf(0) }
    var currentIndex by currentIndexState

    // IMPORTANT : une seule source de vérité = rawText
    val rawTextState = rememberSaveable { mutableStateOf("") }
    var rawText by rawTextState

    /* ---------- PARSE AAP ---------- */

    val parsed = remember(rawText) { parseAapText(rawText) }

    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    val pauseCountdownMsState = remember { mutableLongStateOf(0L) }
    var pauseCountdownMs by pauseCountdownMsState
    // Null until the Text reports a layout, and reset to null on every document load; both the
    // marker effect and the play loop wait for a non-null value.
    val layoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
    var layoutResult by layoutResultState
    val speedMarkersYState = remember { mutableStateOf(emptyList<SpeedMarkerY>()) }
    var speedMarkersY by speedMarkersYState
    val pauseMarkersYState = remember { mutableStateOf(emptyList<PauseMarkerY>()) }
    var pauseMarkersY by pauseMarkersYState
    // Position in pauseMarkersY of the next pause still to fire. The play loop checks only this
    // one entry, so pauses fire in list order.
    val nextPauseIndexState = remember { mutableIntStateOf(0) }
    var nextPauseIndex by nextPauseIndexState

    // Starts at 42 sp; decreaseFontSize and increaseFontSize keep it within 14 to 60 in steps of
    // 2.
    val prompterFontSize = rememberSaveable { mutableFloatStateOf(42f) }
    val promptOverlayState = rememberSaveable { mutableStateOf(false) }
    var promptOverlay by promptOverlayState

    // While the overlay is shown, Back closes the overlay instead of leaving the activity.
    BackHandler(enabled = promptOverlay) { promptOverlay = false }

    // Runs each time overlay mode flips: the overlay hides the status and navigation bars, and the
    // normal view shows them again. A swipe only reveals them for a moment.
    LaunchedEffect(promptOverlay) {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, view)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        if (promptOverlay) controller.hide(WindowInsetsCompat.Type.systemBars())
        else controller.show(WindowInsetsCompat.Type.systemBars())
    }

    // ---------- IMPORT ----------
    val pickFolderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        if (treeUri == null) return@rememberLauncherForActivityResult

        // Changing folderUriStr triggers the listing effect below. Blanking rawText makes that
        // effect load the first document of the new folder.
        folderUriStr = treeUri.toString()
        playlist = mutableListOf()
        currentIndex = 0
        rawText = ""

        // The read grant is persisted so the tree URI stays readable after restarts. On failure it
        // is only logged, and the folder is still used for this session.
        scope.launch {
            try {
                cr.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                scrollState.scrollTo(0)

            } catch (t: Throwable) {
                android.util.Log.w(
                    "AAPReader",
                    "takePersistableUriPermission failed; open without persistence",
                    t
                )
            }
        }
    }

    // Keyed on the folder string, so it also runs on first composition and after recreation. It
    // rebuilds the playlist from a fresh listing of the tree.
    LaunchedEffect(folderUriStr) {
        if (folderUriStr.isNotBlank()) {
            val treeUri = folderUriStr.toUri()
            val aapFiles = listAapInTreeFolder(cr, treeUri)
            playlist = aapFiles.map { it.uriStr }

            // After recreation rawText is restored and non-blank, so the document being read is
            // kept and index 0 is not reloaded.
            if (rawText.isBlank()) {
                pickFolderLoad(
                    onReadUri = onReadUri,
                    scrollState = scrollState,
                    playlist = playlistState,
                    texteBrut = rawTextState,
                    currentIndex = currentIndexState,
                    playing = isPlayingState,
                    countdownMs = pauseCountdownMsState,
                    layoutResult = layoutResultState,
                    speedMarkersY = speedMarkersYState,
                    pauseMarkersY = pauseMarkersYState,
                    pauseIndex = nextPauseIndexState
                )
            }
        }
    }

    // Calcul positions pixels depuis layoutResult
    LaunchedEffect(layoutResult, parsed.cleanText) {
        // Recomputes the pixel markers whenever the text or its layout changes, for example after
        // a font size change. Resetting the pause index means pauses above the current scroll
        // position do not fire again.
        layoutResult?.let { lr ->
            val (speeds, pauses) = markersFromLayout(
                lr,
                parsed.cleanText,
                parsed.speedMarkers,
                parsed.pauseMarkers
            )
            speedMarkersY = speeds
            pauseMarkersY = pauses

            recomputePauseIndexFromScroll(
                scroll = scrollState,
                pauseM = pauseMarkersYState,
                pauseIndex = nextPauseIndexState
            )
        }
    }

    // Each change of isPlaying cancels the previous run and starts a new one. A false value
    // returns at once, so only a true value drives scrolling.
    LaunchedEffect(isPlaying) {

        if (!isPlaying) return@LaunchedEffect

        // Attend que le texte soit mis en page (au plus 60 essais de 50 ms)
        var attempts = 0
        // Waits at most 60 × 50 ms = 3 s for a layout and scrollable content, then goes on even if
        // they are still missing.
        while ((layoutResult == null || scrollState.maxValue <= 0) && attempts < 60) {
            delay(50)
            attempts++
        }

        // One step every 16 ms, close to one frame at 60 Hz.
        val tick = 16L

        while (isPlaying) {

            // During a pause, scrolling stops and the countdown drops by 200 ms per pass, floored
            // at 0. For example, 1500 ms goes 1300, 1100 … 100, 0, which takes 8 passes or about
            // 1.6 s.
            if (pauseCountdownMs > 0L) {
                delay(200)
                pauseCountdownMs = (pauseCountdownMs - 200).coerceAtLeast(0)
                continue
            }

            val y = scrollState.value.toFloat()

            // A pause fires once scroll reaches its y. Advancing the index makes each marker fire
            // only once per pass through the text.
            if (nextPauseIndex < pauseMarkersY.size) {
                val p = pauseMarkersY[nextPauseIndex]
                if (y >= p.y) {
                    pauseCountdownMs = p.ms
                    nextPauseIndex++
                    continue
                }
            }

            val v = speedAtScroll(y, speedMarkersY)
            // The step is speed × 0.016 s, with at least 1 px. For example, 120 px/s gives 1.92,
            // which rounds to 2 px. At 30 px/s, 0.48 is raised to 1 px, so the lowest real speed
            // is about 62 px/s.
            val dyPx = ((tick / 1000f) * v).coerceAtLeast(1f)

            val max = scrollState.maxValue
            // Clamped to the end. When the content fits on screen (max 0), the end is reached on
            // the first step.
            val nextScroll = (scrollState.value + dyPx.roundToInt()).coerceAtMost(max)

            scrollState.scrollTo(nextScroll)

            if (nextScroll >= max) {
                // At the end, the next document is loaded with autoplay if one exists; otherwise
                // playing is cleared.
                loadNextOrStop(
                    currentIndex = currentIndexState,
                    docUris = playlistState,
                    readText = onReadUri,
                    scroll = scrollState,
                    rawText = rawTextState,
                    playing = isPlayingState,
                    countdown = pauseCountdownMsState,
                    layout = layoutResultState,
                    speedM = speedMarkersYState,
                    pauseM = pauseMarkersYState,
                    pauseIndex = nextPauseIndexState
                )
                // Leaves the loop when loadNextOrStop found no next document and set playing to
                // false.
                if (!isPlaying) return@LaunchedEffect
            }

            delay(tick)
        }
    }

    /* ---------- UI ---------- */

    val fondId = R.drawable.fond_aapread
    val logoId = R.drawable.logo_aapreadmax
    val idepartId = R.drawable.i_depart
    val ipauseId = R.drawable.i_pause
    val iarriveeId = R.drawable.i_arrivee

    // Primary colours the prompter text, secondary the accents and countdown, and outline the
    // borders.
    val accentPrompter = MaterialTheme.colorScheme.primary
    val accentSoft = MaterialTheme.colorScheme.secondary
    val outlineColor = MaterialTheme.colorScheme.outline

    // Overlay mode is a full-screen black prompter. A tap toggles play and pause, and a long press
    // returns to the panel. The gesture detector restarts whenever isPlaying changes.
    if (promptOverlay) {

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(isPlaying) {
                    detectTapGestures(
                        onLongPress = { promptOverlay = false },
                        onTap = {
                            togglePlayPause(
                                playing = isPlayingState,
                                scroll = scrollState,
                                pauseM = pauseMarkersYState,
                                pauseIndex = nextPauseIndexState,
                                countdown = pauseCountdownMsState
                            )
                        }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {

            // Line height is 1.4 × font size, for example 42 sp gives 58.8 sp. onTextLayout fills
            // layoutResult, from which the marker effect takes its pixel positions.
            Text(
                text = parsed.cleanText,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(18.dp)
                    .verticalScroll(scrollState),
                color = accentPrompter,
                fontSize = prompterFontSize.floatValue.sp,
                textAlign = TextAlign.Center,
                lineHeight = (prompterFontSize.floatValue * 1.4f).sp,
                onTextLayout = { layoutResult = it }
            )

            // Seconds are rounded up, so 1500 ms shows 2 s and 1000 ms shows 1 s. The badge
            // appears only while playing.
            if (isPlaying && pauseCountdownMs > 0L) {
                PauseCountdownBig(
                    seconds = ((pauseCountdownMs + 999) / 1000).toInt(),
                    fg = accentSoft,
                    br = outlineColor,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        }

        // The early return means the panel below is never composed while the overlay is up.
        return
    }

    // Normal mode draws a cropped background image, a 30% black scrim, and a rounded panel at most
    // 780 dp wide and 92% of the height.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        Image(
            painter = painterResource(id = fondId),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.30f)))

        Box(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            contentAlignment = Alignment.Center
        ) {

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 780.dp)
                    .fillMaxHeight(0.92f)
                    .clip(RoundedCornerShape(18.dp))
                    .border(1.5.dp, accentSoft.copy(alpha = 0.85f), RoundedCornerShape(18.dp)),
                color = Brown1.copy(alpha = 0.60f),
                tonalElevation = 2.dp
            ) {

                // The panel receives the state holders themselves rather than their values, so its
                // controls can start, pause, stop, resize and open the overlay.
                readerScreenPanel(
                    accentColor = accentSoft,
                    imageRes = logoId,
                    textColor = accentPrompter,
                    folderLauncher = pickFolderLauncher,
                    playIcon = idepartId,
                    scrollState = scrollState,
                    pauseIcon = ipauseId,
                    stopIcon = iarriveeId,
                    coroutineScope = scope,
                    fontSize = prompterFontSize,
                    promptVisible = promptOverlayState,
                    playing = isPlayingState,
                    pauseMarkers = pauseMarkersYState,
                    pauseIndex = nextPauseIndexState,
                    pauseCountdown = pauseCountdownMsState,
                    textLayout = layoutResultState,
                    speedMarkers = speedMarkersYState,
                    aap = parsed,
                    outlineColor = outlineColor
                )
            }
        }
    }
}

/**
 * These one-line accessors wrap the Compose holders; the helpers below read and write state only
 * through them.
 */
fun createStringState(): MutableState<String> = mutableStateOf("")

private fun readString(state: MutableState<String>): String = state.value

private fun writeString(state: MutableState<String>, value: String) { state.value = value }

fun createStringListState(): MutableState<List<String>> = mutableStateOf(emptyList())

fun readStringList(state: MutableState<List<String>>): List<String> = state.value

private fun writeStringList(state: MutableState<List<String>>, value: List<String>) { state.value = value }

fun createCurrentIndexState(): MutableIntState = mutableIntStateOf(0)

private fun readCurrentIndex(state: MutableIntState): Int = state.intValue

private fun writeCurrentIndex(state: MutableIntState, value: Int) { state.intValue = value }

fun createRawTextState(): MutableState<String> = mutableStateOf("")

private fun readRawText(state: MutableState<String>): String = state.value

private fun writeRawText(state: MutableState<String>, value: String) { state.value = value }

private fun readPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun writePlaying(state: MutableState<Boolean>, isPlaying: Boolean) {
    state.value = isPlaying
}

private fun readCountdownMs(state: MutableLongState): Long = state.longValue

private fun writeCountdownMs(state: MutableLongState, value: Long) { state.longValue = value }

private fun readLayout(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

private fun writeLayout(state: MutableState<TextLayoutResult?>, value: TextLayoutResult?) { state.value = value }

private fun readSpeedMarkers(state: MutableState<List<SpeedMarkerY>>): List<SpeedMarkerY> =
    state.value

private fun writeSpeedMarkers(state: MutableState<List<SpeedMarkerY>>, value: List<SpeedMarkerY>) { state.value = value }

private fun readPauseMarkers(state: MutableState<List<PauseMarkerY>>): List<PauseMarkerY> =
    state.value

private fun writePauseMarkers(state: MutableState<List<PauseMarkerY>>, value: List<PauseMarkerY>) { state.value = value }

private fun readPauseIndex(state: MutableIntState): Int = state.intValue

private fun writePauseIndex(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Starts at 26, unlike the 42 used by ReaderScreen's own font state.
 */
fun createFloatState(): MutableFloatState = mutableFloatStateOf(26f)

private fun readFloat(state: MutableFloatState): Float = state.floatValue

private fun writeFloat(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun readActive(state: MutableState<Boolean>): Boolean = state.value

private fun writeActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createActiveState(): MutableState<Boolean> = mutableStateOf(false)

fun clearActive(state: MutableState<Boolean>) = writeActive(state, false)

/**
 * Stops playback and clears the countdown, layout, markers and pause index, but not the scroll
 * position; callers reset scroll themselves. The null layout makes the marker effect idle until
 * the next onTextLayout.
 */
private fun resetPlaybackState(
    playing: MutableState<Boolean>,
    countdown: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState
) {
    writePlaying(playing, false)
    writeCountdownMs(countdown, 0L)
    writeLayout(layout, null)
    writeSpeedMarkers(speedM, emptyList())
    writePauseMarkers(pauseM, emptyList())
    writePauseIndex(pauseIndex, 0)
}

/**
 * The next pause is the first marker strictly below the scroll position, or the list size when
 * none is left. For example, with markers at y 0, 400 and 900 and scroll 400, the index becomes 2,
 * so the marker at 400 counts as passed.
 */
private fun recomputePauseIndexFromScroll(
    scroll: ScrollState,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState
) {
    val y = scroll.value.toFloat()
    val idx = readPauseMarkers(pauseM).indexOfFirst { it.y > y }
    writePauseIndex(pauseIndex, if (idx == -1) readPauseMarkers(pauseM).size else idx)
}

/**
 * The order matters: text first, then index, then the reset, then scroll to 0. Autoplay is set
 * last because the reset writes playing false.
 */
internal suspend fun loadAt(
    readText: (Uri) -> String,
    scroll: ScrollState,
    docUris: MutableState<List<String>>,
    rawText: MutableState<String>,
    currentIndex: MutableIntState,
    playing: MutableState<Boolean>,
    countdown: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    index: Int,
    autoplay: Boolean
) {
    // An index outside the playlist, including any index for an empty playlist, leaves all state
    // unchanged.
    if (index !in readStringList(docUris).indices) return
    val u = Uri.parse(readStringList(docUris)[index])

    // readText runs directly inside this suspend call, on whatever dispatcher the caller uses.
    writeRawText(rawText, readText(u))
    writeCurrentIndex(currentIndex, index)

    // reset onglet: stop + clear markers + scroll début
    resetPlaybackState(playing, countdown, layout, speedM, pauseM, pauseIndex)
    scroll.scrollTo(0)

    if (autoplay) {
        writePlaying(playing, true)
    }
}

/**
 * For example, at index 2 of a 3-entry playlist, next is 3, which is not below 3, so playback
 * stops on the last document.
 */
private suspend fun loadNextOrStop(
    currentIndex: MutableIntState,
    docUris: MutableState<List<String>>,
    readText: (Uri) -> String,
    scroll: ScrollState,
    rawText: MutableState<String>,
    playing: MutableState<Boolean>,
    countdown: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState
) {
    val next = readCurrentIndex(currentIndex) + 1
    if (next < readStringList(docUris).size) {
        loadAt(
            readText,
            scroll,
            docUris,
            rawText,
            currentIndex,
            playing,
            countdown,
            layout,
            speedM,
            pauseM,
            pauseIndex,
            next,
            true
        )
    } else {
        writePlaying(playing, false)
    }
}

/**
 * Scrolling back to the top is launched in the given scope because scrollTo suspends and this
 * function does not.
 */
private fun CoroutineScope.stop(
    playing: MutableState<Boolean>,
    countdown: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    scroll: ScrollState
) {
    resetPlaybackState(playing, countdown, layout, speedM, pauseM, pauseIndex)
    launch { scroll.scrollTo(0) }
}

private fun playStart(
    scroll: ScrollState,
    playing: MutableState<Boolean>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    countdown: MutableLongState
) {
    // A second start while playing returns here, so countdown and pauseIndex keep their values.
    if (readPlaying(playing)) return
    // Rescans from the current scroll position, so after a manual scroll only pauses further down
    // will fire.
    recomputePauseIndexFromScroll(scroll, pauseM, pauseIndex)

    // si 0 et première pause est très proche du haut -> saute son temps
    if (scroll.value == 0) {
        // Only a first marker within 1 px of the top counts. A marker further down is left for the
        // play loop to reach.
        readPauseMarkers(pauseM).firstOrNull()?.let { first ->
            if (first.y <= 1f) {
                // The countdown gets the marker's ms; index 1 marks marker 0 as already passed.
                writeCountdownMs(countdown, first.ms)
                writePauseIndex(pauseIndex, 1)
            }
        }
    }
    writePlaying(playing, true)
}

private fun pause(playing: MutableState<Boolean>) {
    writePlaying(playing, false)
}

/**
 * The running flag alone decides the branch: pausing keeps the countdown, index and scroll, so
 * play resumes where it stopped.
 */
private fun togglePlayPause(
    playing: MutableState<Boolean>,
    scroll: ScrollState,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    countdown: MutableLongState
) {
    if (readPlaying(playing)) pause(playing) else playStart(
        scroll,
        playing,
        pauseM,
        pauseIndex,
        countdown
    )
}

/**
 * Does the whole folder flow in one call: it persists the read grant, stores the tree URI, lists
 * the files, and loads index 0 without autoplay. A failed grant is ignored and the flow goes on.
 * The listing runs synchronously on the calling thread.
 */
private fun pickFolder(
    resolver: ContentResolver,
    scope: CoroutineScope,
    selectedFolder: MutableState<String>,
    docUris: MutableState<List<String>>,
    readText: (Uri) -> String,
    scroll: ScrollState,
    rawText: MutableState<String>,
    currentIndex: MutableIntState,
    playing: MutableState<Boolean>,
    countdown: MutableLongState,
    layout: MutableState<TextLayoutResult?>,
    speedM: MutableState<List<SpeedMarkerY>>,
    pauseM: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    uri: Uri?
) {
    if (uri == null) return

    // Permission de lecture persistante si possible (SAF)
    try {
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (_: Throwable) {
        // échec ignoré
    }

    // Conserver l’URI arbre sélectionné
    writeString(selectedFolder, uri.toString())

    // Construire la liste des URI .aap
    writeStringList(docUris, listAapInTreeFolder(resolver, uri).map { it.uriStr })

    // Charger le tout premier si existe
    scope.launch {
        // loadAt suspends on scrollTo, so it is launched in the scope. When the listing is empty,
        // the index check leaves the state unchanged.
        loadAt(
            readText, scroll, docUris, rawText, currentIndex, playing, countdown, layout,
            speedM, pauseM, pauseIndex, 0, false
        )
    }
}

private fun onLayoutChanged(layout: MutableState<TextLayoutResult?>, result: TextLayoutResult) {
    writeLayout(layout, result)
}

/** Lance le launcher avec une entrée nulle. */
internal fun launchFolderPicker(launcher: ManagedActivityResultLauncher<Uri?, Uri?>) {
    launcher.launch(null)
}

/** Démarre la lecture auto. */
internal fun startPlayback(
    scroll: ScrollState,
    isPlaying: MutableState<Boolean>,
    pauseMarkers: MutableState<List<PauseMarkerY>>,
    pauseMarkerIdx: MutableIntState,
    pauseCountdown: MutableLongState,
) = playStart(scroll, isPlaying, pauseMarkers, pauseMarkerIdx, pauseCountdown)

/** Met la lecture en pause. */
internal fun pausePlayback(isPlaying: MutableState<Boolean>) =
    pause(isPlaying)

/** Arrête la lecture. */
internal fun stopPlayback(
    scope: CoroutineScope,
    isPlaying: MutableState<Boolean>,
    pauseCountdown: MutableLongState,
    textLayout: MutableState<TextLayoutResult?>,
    speedMarkers: MutableState<List<SpeedMarkerY>>,
    pauseMarkers: MutableState<List<PauseMarkerY>>,
    pauseMarkerIdx: MutableIntState,
    scroll: ScrollState,
) = scope.stop(isPlaying, pauseCountdown, textLayout, speedMarkers, pauseMarkers, pauseMarkerIdx, scroll)

/**
 * Lowers by 2 with a floor of 14: from 42, fourteen presses reach 14, and 15 goes to 13, which is
 * raised to 14.
 */
internal fun decreaseFontSize(state: MutableFloatState) {
    writeFloat(state, (readFloat(state) - 2f).coerceAtLeast(14f))
}

/**
 * Raises by 2 with a cap of 60, so 59 gives 61, which is cut back to 60.
 */
internal fun increaseFontSize(state: MutableFloatState) {
    writeFloat(state, (readFloat(state) + 2f).coerceAtMost(60f))
}

/** Passe le drapeau à true. */
internal fun markFlagTrue(state: MutableState<Boolean>) {
    writeActive(state, true)
}

/** Mémorise le résultat de mise en page du Text. */
private fun onTextLaidOut(state: MutableState<TextLayoutResult?>, it: TextLayoutResult) =
    onLayoutChanged(state, it)

/**
 * Zone centrale : le texte nettoyé dans un Text scrollable, avec le compte à rebours
 * de pause affiché en haut.
 */
@Composable
internal fun readerTextBox(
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
        // Uses the same padding, centring and 1.4× line height as the overlay Text, so a given
        // font size lays out the same way in both views.
        Text(
            text = aap.cleanText,
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp)
                .verticalScroll(scroll),
            color = textColor,
            fontSize = readFloat(fontSize).sp,
            textAlign = TextAlign.Center,
            lineHeight = (readFloat(fontSize) * 1.4f).sp,
            onTextLayout = { onTextLaidOut(textLayout, it) },
        )
        // Compte à rebours pendant une pause en cours de lecture (secondes arrondies au-dessus).
        if (readPlaying(isPlaying) && readCountdownMs(pauseCountdown) > 0L) {
            // Rounded up, so 1 to 1000 ms shows 1 and 1001 ms shows 2.
            val secsRemaining = ((readCountdownMs(pauseCountdown) + 999L) / 1000L).toInt()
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
internal fun AapFolderButton(onClick: () -> Unit) {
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
            .background(Brown1.copy(alpha = 0.35f)),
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
internal fun AapIconButtonHuge(iconRes: Int, contentDescription: String, onClick: () -> Unit) {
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
            .background(Brown1.copy(alpha = 0.35f)),
        contentPadding = PaddingValues(0.dp),
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(44.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
internal fun AapPillBig(
    text: String,
    onClick: () -> Unit
) {
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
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
internal fun AapPrompterFullButtonHuge(
    onClick: () -> Unit
) {
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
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
    Surface(
        modifier = modifier.padding(top = 14.dp),
        shape = RoundedCornerShape(14.dp),
        tonalElevation = 8.dp,
        color = Color(0xCC000000),
        border = BorderStroke(1.dp, br.copy(alpha = 0.55f))
    ) {
        Text(
            text = "PAUSE  ${seconds} s",
            color = fg,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp)
        )
    }
}



private fun playlistSaver(): Saver<List<String>, Any> {
    return listSaver<List<String>, String>(
        save = { it },
        restore = { it }
    )
}
