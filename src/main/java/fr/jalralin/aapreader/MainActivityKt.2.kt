package fr.jalralin.aapreader

import android.net.Uri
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
 * Stateless screen: every piece of reader state is a holder owned by the caller, so the toolbar
 * actions and the content body read and write the same holders.
 */
@Composable
private fun readerScreenPanel(
    backgroundColor: Color,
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
    paused: MutableState<Boolean>,
    pageIndex: MutableIntState,
    position: MutableLongState,
    flag: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    aap: ParsedAap,
    promptColor: Color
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

                // The two equal-weight spacers split the free width evenly, so the title sits
                // midway between the logo and this fixed 180dp box. It is centred on screen only
                // when the logo also renders 180dp wide; its width can range up to 240dp.
                Box(modifier = Modifier.width(180.dp))
            }

            // Toolbar
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val onFolder = remember(folderLauncher) {
                    {
                        pickFolderAction(
                            folderLauncher
                        )
                    }
                }
                AapFolderButton(onFolder)
                // The lambda is rebuilt only when scrollState changes. The other holders are
                // passed as holders rather than values, so a click sees their current values
                // without a new lambda.
                val onPlay = remember(scrollState) {
                    {
                        playAction(
                            scrollState,
                            playing,
                            paused,
                            pageIndex,
                            position
                        )
                    }
                }
                AapIconButtonHuge(playIcon, "Play", onPlay)
                // With no key this lambda lives for the whole composition and keeps the first
                // playing holder it captured.
                val onPause = remember { { pauseAction(playing) } }
                AapIconButtonHuge(pauseIcon, "Pause", onPause)
                // Stop needs the coroutine scope, presumably to scroll back, so the lambda is
                // rebuilt whenever the scope or scrollState changes.
                val onStop = remember(coroutineScope, scrollState) {
                    {
                        stopAction(
                            coroutineScope,
                            playing,
                            position,
                            flag,
                            stopped,
                            paused,
                            pageIndex,
                            scrollState
                        )
                    }
                }
                AapIconButtonHuge(stopIcon, "Stop", onStop)

                // Pushes the font-size pills and the prompter button to the right edge of the
                // toolbar.
                Spacer(Modifier.weight(1f))
                // Remembering by fontSize keeps one lambda per holder, which spares the pill
                // needless recomposition on every frame of the screen.
                val onDecrease = remember(fontSize) { { decreaseSize(fontSize) } }
                AapPillBig("A−", onDecrease)
                val onIncrease = remember(fontSize) { { increaseSize(fontSize) } }
                AapPillBig("A+", onIncrease)

                val onPrompt = remember(promptVisible) { { promptAction(promptVisible) } }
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
                        color = backgroundColor.copy(alpha = 0.95f),
                        shape = RoundedCornerShape(12.dp),
                    ),
                color = Color.Black.copy(alpha = 0.92f),
            ) {
                // Receives the same holders the toolbar mutates, so play, stop and font changes
                // show up here without any extra wiring.
                contentBody(
                    aap = aap,
                    scrollState = scrollState,
                    textColor = textColor,
                    backgroundColor = backgroundColor,
                    promptColor = promptColor,
                    fontSize = fontSize,
                    flag = flag,
                    playing = playing,
                    position = position
                )
            }
        }
    }
