/*
 * Turns raw .aap text with inline tags into clean display text plus speed and pause markers keyed
 * by character offset, then maps those offsets to vertical positions once a TextLayoutResult
 * exists, so the scroll speed can be looked up for any scroll position. parseAapText produces the
 * ParsedAap, markersFromLayout converts its offsets into Y-sorted lists, and speedAtScroll reads
 * those lists in order. It also lists .aap documents in a picked document tree, sorted by leading
 * number, and lays out the reader screen, whose toolbar callbacks all act on state holders passed
 * in by the caller.
 */
package fr.jalralin.aapreader

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.text.TextLayoutResult
import kotlin.math.roundToInt
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Default words-per-minute value; it is used as the starting default and whenever a speed value is
 * zero, negative or not finite.
 */
private const val DEFAULT_MPM_FALLBACK = 150f
private const val VITESSE_REF_PX = 60f

/**
 * Linear mapping where 150 gives 60 × 1.6 = 96 px/s and 300 gives 192 px/s. A value of 0 or NaN
 * also gives 96. A value of 10000 would give 6400, which is clamped to 900.
 */
private fun mpmToPxPerSecond(mpm: Float): Float {
    val normalized = if (mpm.isFinite() && mpm > 0f) mpm else DEFAULT_MPM_FALLBACK
    val vitesseApprox = (normalized / DEFAULT_MPM_FALLBACK) * VITESSE_REF_PX
    return (vitesseApprox * 1.6f).coerceIn(1f, 900f)
}

/**
 * Reads leading digits, optionally followed by a dot and at least one digit, and returns the value
 * with the number of characters used. For "12.5]" this gives (12.5, 4). For "12.]" it gives (12,
 * 2), so the bare dot is left in place. No sign or exponent is accepted, and an empty or non-digit
 * start gives (null, 0).
 */
private fun parsePositiveFloatPrefix(s: String): Pair<Float?, Int> {
    if (s.isEmpty() || !s[0].isDigit()) return null to 0
    var i = 0
    while (i < s.length && s[i].isDigit()) i++
    if (i < s.length && s[i] == '.') {
        val afterDot = i + 1
        var j = afterDot
        while (j < s.length && s[j].isDigit()) j++
        if (j != afterDot) i = j
    }
    val slice = s.substring(0, i)
    return slice.toFloatOrNull() to i
}

/**
 * Recognises [VITDEF=n] or [MPM=n] starting at index and returns the value with the whole tag
 * length. For example "[MPM=200]" gives (200, 9), which is 5 + 3 + 1. Anything malformed gives
 * (null, 0).
 */
private fun parseDefaultMpmTagAt(t: String, index: Int): Pair<Float?, Int> {
    fun consume(prefix: String): Pair<Float?, Int> {
        val p = index + prefix.length
        // The prefix runs to the end of the string, so there is no room for a number or a bracket.
        if (p >= t.length) return null to 0
        val rest = t.substring(p)
        val (value, numLen) = parsePositiveFloatPrefix(rest)
        if (value == null || numLen <= 0) return null to 0
        val close = p + numLen
        if (close >= t.length || t[close] != ']') return null to 0
        val consumed = prefix.length + numLen + 1
        return value to consumed
    }
    return when {
        t.startsWith("[VITDEF=", index) -> consume("[VITDEF=")
        t.startsWith("[MPM=", index) -> consume("[MPM=")
        else -> null to 0
    }
}

/**
 * Scans the source once, copying plain text into sb and turning recognised tags into markers at
 * the current sb length. Each marker's offset therefore points into the cleaned text, not the
 * source.
 */
internal fun parseAapText(texteBrut: String): ParsedAap {
    // CRLF must be replaced before lone CR; in the other order every CRLF would become two
    // newlines.
    val source = texteBrut.ifBlank { "" }
        .replace("\r\n", "\n")
        .replace("\r", "\n")
    val sb = StringBuilder()
    val speedOffsets = mutableListOf<SpeedMarkerOffset>()
    val pauseOffsets = mutableListOf<PauseMarkerOffset>()
    var defaultMpm = DEFAULT_MPM_FALLBACK
    // The bottom entry is the default speed. Each [VIT=] pushes a speed and each [/VIT] pops one,
    // but the base entry is never popped.
    val speedStack = ArrayDeque<Float>()
    speedStack.addLast(mpmToPxPerSecond(defaultMpm))

    fun currentSpeed(): Float = speedStack.last()
    fun addSpeedMarkerHere() {
        speedOffsets.add(SpeedMarkerOffset(sb.length, currentSpeed()))
    }

    var i = 0
    // A marker at offset 0 gives speedAtScroll a value from the very top of the text.
    addSpeedMarkerHere()
    while (i < source.length) {
        val (defaultMpmValue, defaultMpmLen) = parseDefaultMpmTagAt(source, i)
        if (defaultMpmValue != null && defaultMpmLen > 0) {
            // defaultMpm is updated even inside an open [VIT] segment, so ParsedAap reports the
            // last default tag seen.
            defaultMpm = defaultMpmValue
            // Seulement si aucun segment [VIT] n'est ouvert (base seule sur la pile).
            if (speedStack.size == 1) {
                speedStack.removeLast()
                speedStack.addLast(mpmToPxPerSecond(defaultMpm))
                addSpeedMarkerHere()
            }
            i += defaultMpmLen
            continue
        }

        // The pause value is in seconds. A malformed tag copies only its '[' and moves on, so the
        // rest of the tag shows up as plain text.
        if (source.startsWith("[PAUSE=", i)) {
            val valueStart = i + "[PAUSE=".length
            if (valueStart >= source.length) {
                sb.append(source[i])
                i++
                continue
            }
            val (ms, len) = parsePositiveFloatPrefix(source.substring(valueStart))
            if (ms != null && len > 0) {
                val close = valueStart + len
                if (close < source.length && source[close] == ']') {
                    // A value of 2.25 becomes 2250 ms. A zero pause is still consumed from the
                    // text but adds no marker.
                    if (ms.isFinite() && ms > 0f) pauseOffsets.add(PauseMarkerOffset(sb.length, (ms * 1000f).roundToInt().toLong()))
                    i += "[PAUSE=".length + len + 1
                    continue
                }
            }
            sb.append(source[i])
            i++
            continue
        }

        if (source.startsWith("[VIT=", i)) {
            val valueStart = i + "[VIT=".length
            if (valueStart >= source.length) {
                sb.append(source[i])
                i++
                continue
            }
            val (mpm, len) = parsePositiveFloatPrefix(source.substring(valueStart))
            if (mpm != null && len > 0) {
                val close = valueStart + len
                if (close < source.length && source[close] == ']') {
                    // [VIT=0] is accepted by the parser and maps to the fallback 96 px/s.
                    speedStack.addLast(mpmToPxPerSecond(mpm))
                    addSpeedMarkerHere()
                    i += "[VIT=".length + len + 1
                    continue
                }
            }
            sb.append(source[i])
            i++
            continue
        }

        if (source.startsWith("[/VIT]", i)) {
            // An unmatched [/VIT] leaves the stack alone but still adds a marker at the current
            // speed.
            if (speedStack.size > 1) speedStack.removeLast()
            addSpeedMarkerHere()
            i += "[/VIT]".length
            continue
        }

        // Finds the nearest tag start so a whole run of plain text can be copied at once.
        val nextTag = listOf(
            source.indexOf("[VITDEF=", i),
            source.indexOf("[MPM=", i),
            source.indexOf("[PAUSE=", i),
            source.indexOf("[VIT=", i),
            source.indexOf("[/VIT]", i)
        ).filter { it != -1 }.minOrNull() ?: source.length

        // This happens when a tag prefix sits here but failed to parse, such as a broken
        // "[VITDEF=". Copying a single character guarantees progress instead of looping forever.
        if (nextTag == i) {
            sb.append(source[i])
            i++
        } else {
            sb.append(source.substring(i, nextTag))
            i = nextTag
        }
    }

    // When the cleaned text is blank a prompt message is shown instead, while the markers stay at
    // the offsets they already have.
    val texte = sb.toString().ifBlank { "Choisis un dossier contenant des fichiers .aap." }
    return ParsedAap(texte, speedOffsets, pauseOffsets, defaultMpm)
}

/**
 * Each marker's Y is the top of the line containing its offset. Sorting by Y lets speedAtScroll
 * stop at the first marker below the scroll position, and the stable sort keeps source order for
 * markers on the same line.
 */
internal fun markersFromLayout(
    layout: TextLayoutResult,
    cleanText: String,
    speedOffsets: List<SpeedMarkerOffset>,
    pauseOffsets: List<PauseMarkerOffset>
): Pair<List<SpeedMarkerY>, List<PauseMarkerY>> {
    fun yForOffset(offset: Int): Float {
        // An offset equal to the text length, for a marker at the end, is still valid for
        // getLineForOffset.
        val safeOffset = offset.coerceIn(0, cleanText.length)
        val lineIndex = layout.getLineForOffset(safeOffset)
        return layout.getLineTop(lineIndex)
    }
    val speedY = speedOffsets
        .map { SpeedMarkerY(yForOffset(it.offset), it.pxPerSec) }
        .sortedBy { it.y }
    val pauseY = pauseOffsets
        .map { PauseMarkerY(yForOffset(it.offset), it.ms) }
        .sortedBy { it.y }
    return speedY to pauseY
}

/**
 * Returns the speed of the last marker whose Y is at or above scrollTop, which relies on the list
 * being sorted by Y. With markers (0, 96) and (500, 192), a scrollTop of 300 gives 96 and 600
 * gives 192. Above the first marker, that marker's speed is used.
 */
internal fun speedAtScroll(scrollTop: Float, markers: List<SpeedMarkerY>): Float {
    if (markers.isEmpty()) return mpmToPxPerSecond(DEFAULT_MPM_FALLBACK)
    var current = markers.first().pxPerSec
    for (marker in markers) {
        if (marker.y <= scrollTop) current = marker.pxPerSec else break
    }
    return current.coerceIn(1f, 900f)
}

/**
 * "12-intro.aap" gives 12. A name without a leading digit, or with digits too large for an Int,
 * gives Int.MAX_VALUE so it sorts last.
 */
private fun leadingIndex(name: String): Int {
    if (name.isEmpty() || !name[0].isDigit()) return Int.MAX_VALUE
    var i = 0
    while (i < name.length && name[i].isDigit()) i++
    return name.substring(0, i).toIntOrNull() ?: Int.MAX_VALUE
}

/**
 * Queries only the direct children of the tree root, so subfolders are not searched. A null cursor
 * yields an empty list.
 */
internal fun listAapInTreeFolder(resolver: ContentResolver, treeUri: Uri): List<DocItem> {
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
        treeUri,
        DocumentsContract.getTreeDocumentId(treeUri)
    )

    val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE
    )

    val found = ArrayList<DocItem>()

    resolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
        val idCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
        val nameCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        val mimeCol = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
        // If any needed column is missing, the listing is left empty.
        if (idCol == -1 || nameCol == -1 || mimeCol == -1) return@use
        while (cursor.moveToNext()) {
            // Rows without an ID are skipped. A null name becomes "" and then fails the .aap
            // check.
            val docId = cursor.getString(idCol) ?: continue
            val name = cursor.getString(nameCol) ?: ""
            val mime = cursor.getString(mimeCol) ?: ""
            if (DocumentsContract.Document.MIME_TYPE_DIR == mime) continue
            // The extension check ignores case, so ".AAP" also matches.
            if (!name.lowercase().endsWith(".aap")) continue
            val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId).toString()
            found.add(DocItem(uriStr = uri, name = name, index = leadingIndex(name)))
        }
    }

    // Sorting by number and then by name gives "2.aap", "10.aap", "b.aap" rather than plain text
    // order.
    return found.sortedWith(compareBy<DocItem> { it.index }.thenBy { it.name })
}

/**
 * Stateless layout: all playback, font and prompt state is owned by the caller and only read or
 * changed through the callbacks built here.
 */
@Composable
internal fun readerScreenPanel(
    accentColor: Color,
    imageRes: Int,
    textColor: Color,
    folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    playIcon: Int,
    scrollState: ScrollState,
    pauseIcon: Int,
    stopIcon: Int,
    coroutineScope: CoroutineScope,
    fontSize: MutableFloatState,
    promptVisible: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    pauseMarkers: MutableState<List<PauseMarkerY>>,
    pauseIndex: MutableIntState,
    pauseCountdown: MutableLongState,
    textLayout: MutableState<TextLayoutResult?>,
    speedMarkers: MutableState<List<SpeedMarkerY>>,
    aap: ParsedAap,
    outlineColor: Color
) {

        // ── Main Layout ──────────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = imageRes),
                    contentDescription = null,
                    modifier = Modifier
                        .height(40.dp)
                        .widthIn(max = 240.dp),
                    contentScale = ContentScale.Fit
                )

                Spacer(Modifier.weight(1f))

                Text(
                    "AapReader",
                    color = textColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.weight(1f))

                // An empty fixed-width box on the right; together with the two equal-weight
                // spacers it places the title between the image and this box.
                Box(modifier = Modifier.width(180.dp))
            }

            // Toolbar
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Remembering the lambda keeps its identity stable across recompositions until the
                // launcher changes.
                val onFolder = remember(folderLauncher) {
                    {
                        launchFolderPicker(
                            folderLauncher
                        )
                    }
                }
                AapFolderButton(onFolder)
                // The play lambda is rebuilt only when scrollState changes. It starts playback
                // with the shared playing flag and pause state.
                val onPlay = remember(scrollState) {
                    {
                        startPlayback(
                            scrollState,
                            playing,
                            pauseMarkers,
                            pauseIndex,
                            pauseCountdown
                        )
                    }
                }
                AapIconButtonHuge(playIcon, "Play", onPlay)
                val onPause = remember { { pausePlayback(playing) } }
                AapIconButtonHuge(pauseIcon, "Pause", onPause)
                // Stop needs the coroutine scope to scroll back, so the lambda is
                // rebuilt whenever the scope or scrollState changes.
                val onStop = remember(coroutineScope, scrollState) {
                    {
                        stopPlayback(
                            coroutineScope,
                            playing,
                            pauseCountdown,
                            textLayout,
                            speedMarkers,
                            pauseMarkers,
                            pauseIndex,
                            scrollState
                        )
                    }
                }
                AapIconButtonHuge(stopIcon, "Stop", onStop)

                Spacer(Modifier.weight(1f))
                val onDecrease = remember(fontSize) { { decreaseFontSize(fontSize) } }
                AapPillBig("A−", onDecrease)
                val onIncrease = remember(fontSize) { { increaseFontSize(fontSize) } }
                AapPillBig("A+", onIncrease)

                // The button only sets promptVisible to true; whoever reads that flag decides what
                // is shown.
                val onPrompt = remember(promptVisible) { { markFlagTrue(promptVisible) } }
                AapPrompterFullButtonHuge(onPrompt)
            }

            // Content card
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(
                        width = 1.5.dp,
                        color = accentColor.copy(alpha = 0.95f),
                        shape = RoundedCornerShape(12.dp),
                    ),
                color = Color.Black.copy(alpha = 0.92f),
            ) {
                // The text box gets the same scroll, font size, layout and playing holders as the
                // toolbar, so both sides work on shared state.
                readerTextBox(
                    aap = aap,
                    scroll = scrollState,
                    textColor = textColor,
                    countdownColor = accentColor,
                    countdownAccentColor = outlineColor,
                    fontSize = fontSize,
                    textLayout = textLayout,
                    isPlaying = playing,
                    pauseCountdown = pauseCountdown
                )
            }
        }
    }

/**
 * The list of strings is saved and restored unchanged, since a List<String> can be stored directly
 * in saved state.
 */
private val playlistSaver = listSaver<List<String>, String>(
    save = { it },
    restore = { it }
)
