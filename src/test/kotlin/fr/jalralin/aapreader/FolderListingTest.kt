package fr.jalralin.aapreader

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import stubs.FolderDocumentsProvider
import java.io.File

@RunWith(AndroidJUnit4::class)
class FolderListingTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun aapFilesSortByLeadingNumberThenNameWithUnnumberedLast() {
        val dir = tmp.newFolder()
        listOf("10-a.aap", "intro.aap", "2-b.aap", "2-a.AAP", "002-c.aap", "notes.txt").forEach { File(dir, it).writeText("x") }
        File(dir, "1-sub.aap").mkdir()
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        val names = listAapInTreeFolder(resolver, FolderDocumentsProvider.register(dir)).map { it.name }
        assertEquals(listOf("002-c.aap", "2-a.AAP", "2-b.aap", "10-a.aap", "intro.aap"), names)
    }
}
