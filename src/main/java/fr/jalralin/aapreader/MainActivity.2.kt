package fr.jalralin.aapreader

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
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

data class SpeedMarkerY(val y: Float, val pxPerS: Float, val stepInRunIfStart: Boolean)

data class PauseMarkerY(val y: Float, val ms: Long)

/**
 * The restore step casts every saved element to String.
 */
private val playlistSaver: Saver<List<String>, Any> =
    listSaver<List<String>, Any>(
        save = { list -> list.toList() },
        restore = { restored -> restored.map { it as String } }
    )

@Composable
fun ReaderScreen(onReadUri: (Uri) -> String) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    val view = LocalView.current
    // Assumes the view's context is a ComponentActivity; any other context makes the cast throw.
    val activity = view.context as ComponentActivity
    val cr = activity.contentResolver


    /* ---------- ÉTAT ---------- */

    var folderUriStr by rememberSaveable { mutableStateOf("") }

    val playlistState = rememberSaveable(stateSaver = playlistSaver) { mutableStateOf(emptyList<String>()) }
    var playlist by playlistState


    val currentIndexState = rememberSaveable { mutableIntStateOf(0) }
    var currentIndex by currentIndexState

    // IMPORTANT : une seule source de vérité = rawText
    val rawTextState = rememberSaveable { mutableStateOf("") }
    var rawText by rawTextState

    /* ---------- PARSE AAP ---------- */

    val parsed = remember(rawText) { parseAapText(rawText) }

    // Kept with remember, not rememberSaveable, so playback and layout-derived markers reset on
    // recreation. They are rebuilt from the new layout.
    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    val pauseCountdownMsState = remember { mutableLongStateOf(0L) }
    var pauseCountdownMs by pauseCountdownMsState
    val layoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
    var layoutResult by layoutResultState
    val speedMarkersYState = remember { mutableStateOf(emptyList<SpeedMarkerY>()) }
    var speedMarkersY by speedMarkersYState
    val pauseMarkersYState = remember { mutableStateOf(emptyList<PauseMarkerY>()) }
    var pauseMarkersY by pauseMarkersYState
    val nextPauseIndexState = remember { mutableIntStateOf(0) }
    var nextPauseIndex by nextPauseIndexState

    // The state object itself is held and passed on, so the content can change the size.
    var prompterFontSize  = rememberSaveable { mutableFloatStateOf(42f) }
    val promptOverlayState = rememberSaveable { mutableStateOf(false) }
    var promptOverlay by promptOverlayState

    // Back only closes the overlay. When the overlay is off, the default back handling applies.
    BackHandler(enabled = promptOverlay) { promptOverlay = false }

    // Hides the system bars while the overlay is shown and restores them otherwise. A swipe shows
    // them briefly.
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

        // The state is cleared before the scan. The empty rawText lets the folder effect load
        // entry 0.
        folderUriStr = treeUri.toString()
        playlist = mutableListOf()
        currentIndex = 0
        rawText = ""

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

    LaunchedEffect(folderUriStr) {
        if (folderUriStr.isNotBlank()) {
            val treeUri = folderUriStr.toUri()
            val aapFiles = listAapInTreeFolder(cr, treeUri)
            playlist = aapFiles.map { it.uriStr }

            // Loads the first file only when no text is present. A restored text survives this
            // effect, which reruns after recreation.
            if (rawText.isBlank() && playlist.isNotEmpty()) {
                readerScreenLoadAt(
                    onReadUri = onReadUri,
                    scroll = scrollState,
                    playlist = playlistState,
                    rawText = rawTextState,
                    currentIndex = currentIndexState,
                    isPlaying = isPlayingState,
                    pauseCountdownMs = pauseCountdownMsState,
                    layoutResult = layoutResultState,
                    speedMarkersY = speedMarkersYState,
                    pauseMarkersY = pauseMarkersYState,
                    nextPauseIndex = nextPauseIndexState,
                    index = 0,
                    autoScrollAfterLoad = false
                )
            }
        }
    }

    // Calcul positions pixels depuis layoutResult
    LaunchedEffect(layoutResult, parsed.cleanText) {
        // Character offsets only become pixel positions once a layout exists. The pause index is
        // then rebuilt from the current scroll, so pauses already passed do not fire again.
        layoutResult?.let { lr ->
            val (speeds, pauses) = markersFromLayout(
                lr,
                parsed.cleanText,
                parsed.speedMarkers,
                parsed.pauseMarkers
            )
            speedMarkersY = speeds
            pauseMarkersY = pauses

            readerScreenRecomputePauseIndexFromScroll(
                scroll = scrollState,
                pauseMarkersY = pauseMarkersYState,
                nextPauseIndexState = nextPauseIndexState
            )
        }
    }

    val currentScroll = scrollState

    LaunchedEffect(isPlaying) {

        if (!isPlaying) return@LaunchedEffect

        // Attend que le texte soit mis en page (au plus 60 essais de 50 ms)
        var attempts = 0
        // Waits up to 60 × 50 ms = 3 s for a layout and a scrollable height. After that, playback
        // goes on regardless.
        while ((layoutResult == null || currentScroll.maxValue <= 0) && attempts < 60) {
            delay(50)
            attempts++
        }

        // A 16 ms tick is about 60 steps per second.
        val tick = 16L

        while (isPlaying) {

            // While a pause runs, scrolling is frozen and the countdown drops in 200 ms steps. A
            // 300 ms pause therefore lasts about 400 ms.
            if (pauseCountdownMs > 0L) {
                delay(200)
                pauseCountdownMs = (pauseCountdownMs - 200).coerceAtLeast(0)
                continue
            }

            val y = currentScroll.value.toFloat()

            // Only the marker at nextPauseIndex is checked, so pauses fire one at a time in list
            // order. The continue makes the countdown start on the next pass, without scrolling.
            if (nextPauseIndex < pauseMarkersY.size) {
                val p = pauseMarkersY[nextPauseIndex]
                if (y >= p.y) {
                    pauseCountdownMs = p.ms
                    nextPauseIndex++
                    continue
                }
            }

            val v = speedAtScroll(y, speedMarkersY)
            // Speed is in pixels per second, scaled to one 16 ms tick. For example, 120 px/s gives
            // 1.92 px, which rounds to 2. The floor of 1 px means a zero or negative speed still
            // advances the text.
            val dyPx = ((tick / 1000f) * v).coerceAtLeast(1f)

            val max = currentScroll.maxValue
            // The scroll is clamped to maxValue. Reaching it loads the next file or stops
            // playback.
            val nextScroll = (currentScroll.value + dyPx.roundToInt()).coerceAtMost(max)

            currentScroll.scrollTo(nextScroll)

            if (nextScroll >= max) {
                readerScreenLoadNextOrStop(
                    currentIndex = currentIndexState,
                    playlist = playlistState,
                    onReadUri = onReadUri,
                    scroll = currentScroll,
                    rawText = rawTextState,
                    isPlaying = isPlayingState,
                    pauseCountdownMs = pauseCountdownMsState,
                    layoutResult = layoutResultState,
                    speedMarkersY = speedMarkersYState,
                    pauseMarkersY = pauseMarkersYState,
                    nextPauseIndex = nextPauseIndexState
                )
                // The loop ends only if the previous call stopped playback. Otherwise it keeps
                // scrolling whatever is now loaded.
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

    val accentPrompter = MaterialTheme.colorScheme.primary
    val btnOrange = MaterialTheme.colorScheme.secondary
    val blackGradient = MaterialTheme.colorScheme.outline
    val promptOverlayNow = promptOverlay

    if (promptOverlayNow) {

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(isPlaying) {
                    // The key on isPlaying restarts the gesture detector when playback toggles. A
                    // long press leaves the overlay and a tap toggles play/pause.
                    detectTapGestures(
                        onLongPress = { promptOverlay = false },
                        onTap = {
                            readerScreenTogglePlayPause(
                                isPlaying = isPlayingState,
                                scroll = scrollState,
                                pauseMarkersY = pauseMarkersYState,
                                nextPauseIndex = nextPauseIndexState,
                                pauseCountdownMs = pauseCountdownMsState
                            )
                        }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {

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

            if (isPlaying && pauseCountdownMs > 0L) {
                PauseCountdownBig(
                    seconds = ((pauseCountdownMs + 999) / 1000).toInt(),
                    accent = btnOrange,
                    accent2 = blackGradient,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        }

        // The overlay replaces the whole normal screen for this composition.
        return
    }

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
                    .border(1.5.dp, btnOrange.copy(alpha = 0.85f), RoundedCornerShape(18.dp)),
                color = Color(0xFF1A0F0A).copy(alpha = 0.60f),
                tonalElevation = 2.dp
            ) {

                readerScreenContent(
                    btnOrange = btnOrange,
                    logoId = logoId,
                    accentPrompter = accentPrompter,
                    pickFolderLauncher = pickFolderLauncher,
                    idepartId = idepartId,
                    scrollState = scrollState,
                    ipauseId = ipauseId,
                    iarriveeId = iarriveeId,
                    scope = scope,
                    prompterFontSize = prompterFontSize,
                    promptOverlay = promptOverlayState,
                    isPlaying = isPlayingState,
                    pauseMarkersY = pauseMarkersYState,
                    nextPauseIndex = nextPauseIndexState,
                    pauseCountdownMs = pauseCountdownMsState,
                    layoutResult = layoutResultState,
                    speedMarkersY = speedMarkersYState,
                    parsed = parsed,
                    blackGradient = blackGradient
                )
            }
        }
    }
}
