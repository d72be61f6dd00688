package fr.jalralin.aapreader

import android.view.WindowInsets
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.chooseFolder
import java.io.File

/** The jobs of the reader screen, through MainActivity as the launcher starts it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h600dp-mdpi")
class ReaderJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private fun folder(vararg files: Pair<String, String>): File =
        tmp.newFolder().also { dir -> files.forEach { (name, text) -> File(dir, name).writeText(text) } }

    private fun lines(prefix: String, count: Int) = (1..count).joinToString("\n") { "$prefix $it" }

    private fun textNode(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode()

    private fun scroll(text: String) = textNode(text).config[SemanticsProperties.VerticalScrollAxisRange].value()

    private fun fontSize(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        textNode(text).config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.fontSize.value
    }

    @Test
    fun startShowsTitleToolbarAndPrompt() {
        rule.onNodeWithText("AapReader").assertExists()
        listOf("Dossier", "A−", "A+", "⛶").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("Play", "Pause", "Stop").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        rule.onNodeWithText("Choisis un dossier contenant des fichiers .aap.").assertExists()
    }

    @Test
    fun pickedFolderShowsItsFirstAapFileWithoutTags() {
        val dir = folder(
            "10-a.aap" to "Dix", "2-b.aap" to "Deux b", "2-a.AAP" to "[MPM=120]Deux [PAUSE=1]a[VIT=200] vite[/VIT]",
            "1-notes.txt" to "Notes", "intro.aap" to "Intro"
        )
        File(dir, "0-sub.aap").mkdir()
        chooseFolder(rule, dir)
        rule.onNodeWithText("Deux a vite").assertExists()
    }

    @Test
    fun folderWithoutAapFilesShowsTheMessage() {
        chooseFolder(rule, folder("notes.txt" to "Notes"))
        rule.onNodeWithText("Aucun fichier .aap trouvé dans ce dossier.").assertExists()
    }

    @Test
    fun aapFileShowsJsonTextKeyOtherJsonAndPlainTextAsTheyAre() {
        chooseFolder(rule, folder("1.aap" to """{"text":"Dans le JSON","titre":"x"}"""))
        rule.onNodeWithText("Dans le JSON").assertExists()
        chooseFolder(rule, folder("1.aap" to """{"titre":"Sans texte"}"""))
        rule.onNodeWithText("""{"titre":"Sans texte"}""").assertExists()
        chooseFolder(rule, folder("1.aap" to "Texte simple"))
        rule.onNodeWithText("Texte simple").assertExists()
        val gone = folder("1.aap" to "Court", "2.aap" to "Effacé")
        chooseFolder(rule, gone)
        File(gone, "2.aap").delete()
        play()
        advanceUntil { !shows("Court") } // a file deleted since the listing reads as empty text
        assertFalse(shows("Effacé"))
    }

    @Test
    fun playScrollsAtTheTagSpeedsHoldsAtAPauseThenPlaysTheNextFileAndStopsAfterTheLast() {
        chooseFolder(rule, folder("1.aap" to "[MPM=300]" + lines("Un", 8) + "[PAUSE=1]\n" + lines("Suite", 12),
            "2.aap" to "[VIT=600]" + lines("Deux", 20)))
        play()
        advance(480)
        assertEquals(90f, scroll("Un 1"), 6f) // 300 words a minute: 192 px/s, 3 px a 16 ms step
        advanceUntil { shows("PAUSE") }
        rule.onNodeWithText("PAUSE  1 s").assertExists()
        val held = scroll("Un 1")
        advance(640)
        assertEquals(held, scroll("Un 1"))
        advanceUntil { shows("Deux 1") }
        val start = scroll("Deux 1")
        advance(480)
        assertEquals(180f, scroll("Deux 1") - start, 12f) // [VIT=600]: 384 px/s, 6 px a step
        advanceUntil { scroll("Deux 1") == maxScroll("Deux 1") }
        advance(2000)
        assertEquals(maxScroll("Deux 1"), scroll("Deux 1"))
    }

    @Test
    fun pauseHoldsThenPlayResumesThereAndTheNextPauseFollowsTheScroll() {
        chooseFolder(rule, folder("1.aap" to lines("Un", 2) + "[PAUSE=1]\n" + lines("Suite", 20)))
        play()
        advanceUntil { shows("PAUSE") }
        advanceUntil { !shows("PAUSE") }
        advance(320)
        rule.onNodeWithContentDescription("Pause").performClick()
        val held = scroll("Un 1")
        advance(1000)
        assertEquals(held, scroll("Un 1"))
        play()
        advance(320)
        assertTrue(scroll("Un 1") > held)
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.onNodeWithText("Un 1", substring = true).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, -10_000f) }
        advance(1000)
        play()
        advanceUntil { shows("PAUSE") } // scrolled back above it, the passed pause holds again
    }

    @Test
    fun aPauseAtTheVeryTopHoldsAsPlayStarts() {
        chooseFolder(rule, folder("1.aap" to "[PAUSE=2]" + lines("Un", 20)))
        play()
        advance(320)
        rule.onNodeWithText("PAUSE  2 s").assertExists()
        assertEquals(0f, scroll("Un 1"))
    }

    @Test
    fun stopClearsTheCountdownAndReturnsToTheTop() {
        chooseFolder(rule, folder("1.aap" to lines("Un", 3) + "[PAUSE=5]\n" + lines("Suite", 20)))
        play()
        advanceUntil { shows("PAUSE") }
        rule.onNodeWithContentDescription("Stop").performClick()
        advance(1000)
        assertFalse(shows("PAUSE"))
        assertEquals(0f, scroll("Un 1"))
    }

    @Test
    fun textSizeStepsBy2Between14And60() {
        val prompt = "Choisis un dossier"
        assertEquals(42f, fontSize(prompt))
        rule.onNodeWithText("A+").performClick()
        assertEquals(44f, fontSize(prompt))
        repeat(10) { rule.onNodeWithText("A+").performClick() }
        assertEquals(60f, fontSize(prompt))
        rule.onNodeWithText("A−").performClick()
        assertEquals(58f, fontSize(prompt))
        repeat(30) { rule.onNodeWithText("A−").performClick() }
        assertEquals(14f, fontSize(prompt))
    }

    @Test
    fun prompterShowsTheTextAloneATapPlaysAndPausesBackAndLongPressLeave() {
        chooseFolder(rule, folder("1.aap" to lines("Un", 20)))
        rule.onNodeWithText("⛶").performClick()
        rule.onNodeWithText("Dossier").assertDoesNotExist()
        assertFalse(barsVisible())
        rule.mainClock.autoAdvance = false
        tap("Un 1")
        advance(480)
        assertTrue(scroll("Un 1") > 0f)
        tap("Un 1")
        val held = scroll("Un 1")
        advance(640)
        assertEquals(held, scroll("Un 1"))
        rule.mainClock.autoAdvance = true
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Dossier").assertExists()
        assertTrue(barsVisible())
        rule.onNodeWithText("⛶").performClick()
        rule.onNodeWithText("Un 1", substring = true).performTouchInput { longClick() }
        rule.onNodeWithText("Dossier").assertExists()
    }

    @Test
    fun recreationKeepsTheFileTheSizeAndTheOverlay() {
        chooseFolder(rule, folder("1.aap" to "Premier", "2.aap" to "Second"))
        rule.onNodeWithText("A+").performClick()
        rule.onNodeWithText("⛶").performClick()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Premier").assertExists()
        assertEquals(44f, fontSize("Premier"))
        rule.onNodeWithText("Dossier").assertDoesNotExist()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Dossier").assertExists()
    }

    private fun barsVisible(): Boolean = rule.runOnIdle {
        val bars = WindowInsets.Type.systemBars()
        rule.activity.window.insetsController!!.requestedVisibleTypes and bars == bars
    }

    private fun play() {
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Play").performClick()
        rule.waitForIdle()
    }

    /** A tap reaches the screen once the main looper has run. */
    private fun tap(text: String) {
        rule.onNodeWithText(text, substring = true).performTouchInput { click() }
        rule.waitForIdle()
        advance(160)
    }

    private fun advance(ms: Long) = rule.mainClock.advanceTimeBy(ms)

    private fun advanceUntil(done: () -> Boolean) {
        var ms = 0L
        while (!done()) {
            check(ms < 20_000) { "not reached in 20 s" }
            advance(160)
            ms += 160
        }
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun maxScroll(text: String) = textNode(text).config[SemanticsProperties.VerticalScrollAxisRange].maxValue()
}
