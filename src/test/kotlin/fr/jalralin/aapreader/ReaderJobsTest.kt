package fr.jalralin.aapreader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The jobs of the reader screen, through MainActivity as the launcher starts it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h600dp-mdpi")
class ReaderJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTitleToolbarAndPrompt() {
        rule.onNodeWithText("AapReader").assertExists()
        listOf("Dossier", "A−", "A+", "⛶").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("Play", "Pause", "Stop").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        rule.onNodeWithText("Choisis un dossier contenant des fichiers .aap.").assertExists()
    }
}
