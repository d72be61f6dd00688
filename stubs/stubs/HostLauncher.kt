/*
 * Stand-in, not part of the app: the host's launcher and the person at the device. Under
 * Robolectric it starts MainActivity as the launcher starts it (ACTION_MAIN, CATEGORY_LAUNCHER),
 * answers the system folder picker with a folder served by FolderDocumentsProvider when
 * -Daap.folder=DIR is given, then prints the texts that the screen shows and saves it as a PNG.
 * Run it with: mvn -q test -Dtest=HostLauncher [-Daap.folder=DIR]
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import fr.jalralin.aapreader.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Presses "Dossier" and answers the picker's ACTION_OPEN_DOCUMENT_TREE with [folder]'s tree URI. */
fun chooseFolder(rule: AndroidComposeTestRule<*, out ComponentActivity>, folder: File) {
    val treeUri = FolderDocumentsProvider.register(folder)
    rule.onNodeWithText("Dossier").performClick()
    rule.waitForIdle()
    val shadow = shadowOf(rule.activity)
    val request = shadow.nextStartedActivityForResult
    check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) { "picker not started: ${request.intent}" }
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(treeUri))
    rule.waitForIdle()
}

/** The texts and content descriptions on the screen, in drawing order. */
fun screenTexts(rule: AndroidComposeTestRule<*, *>): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            node.children.flatMap { walk(it) }
    return walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h600dp-mdpi")
class HostLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("aap.folder")?.takeIf { it.isNotBlank() }?.let { chooseFolder(rule, File(it)) }
        rule.waitForIdle()
        screenTexts(rule).forEach { println(it) }
        val png = File("target/screen.png")
        rule.runOnIdle {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen saved to ${png.absolutePath}")
    }
}
