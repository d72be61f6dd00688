package fr.jalralin.aapreader

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import fr.jalralin.aapreader.ui.theme.AapReaderTheme
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            AapReaderTheme {
                ReaderScreen(
                    onReadUri = { uri -> readAapOrText(uri) }
                )
            }
        }
    }
    private fun readAapOrText(uri: Uri): String {
        // An unreadable URI (null stream) yields an empty string rather than failing.
        val s = contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        // Non-JSON content is shown as plain text; JSON without a "text" key is shown raw.
        return try {
            val obj = JSONObject(s)
            if (obj.has("text")) obj.getString("text") else s
        } catch (e: Throwable) {
            s
        }
    }
}
