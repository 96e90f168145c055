/*
 * Tests of the file menu: Add, Save, Load, Manage (rename and remove), Import, Bundle out and
 * Bundle in, all working on the app's abc folder. The write helper puts files into that folder
 * directly, which sets up a state without going through the app. The answer helper fills the text
 * field of the newest dialog and presses OK. The pick helper plays the role of the system file
 * picker: it returns a FileProvider content URI for a chosen file to the activity's pending
 * request and hands back the inner intent that the chooser wrapped.
 */
package se.selvalor.abc

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import androidx.core.content.FileProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /** Types the name into the latest dialog's field and presses OK. */
    private fun answer(name: String) {
        val dialog = latestDialog()
        (shadowOf(dialog).view as EditText).setText(name)
        // press also idles the main looper, so work the click posts has run before the test checks
        // anything.
        dialog.press(AlertDialog.BUTTON_POSITIVE)
    }

    private fun ZapsAbc.write(name: String, text: String) = File(abcDir(), name).writeText(text)

    private fun launchWithTwoTunes() = launch().apply {
        write("a.abc", "X:1\n")
        write("b.abc", "X:2\n")
    }

    /** Picks a file in a GET_CONTENT chooser that the menu item opened, as the user would. */
    private fun ZapsAbc.pick(title: String, file: File): Intent {
        choose(title)
        // The menu item starts the chooser for a result; that recorded request is answered below
        // with RESULT_OK.
        val started = shadowOf(this).nextStartedActivityForResult
        // The URI uses the same provider authority that the share tests expect, so the app can
        // open it as it would a picked file.
        val uri = FileProvider.getUriForFile(this, "se.selvalor.abc.provider", file)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The chooser wraps the real GET_CONTENT intent in EXTRA_INTENT; that inner intent is
        // returned so tests can check its action and type.
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun addAppendsAbcAndGivesTheTemplate() {
        val activity = launch()
        activity.choose("Add")
        // The name "Reel" gets ".abc" appended, and the editor is filled with the template, not
        // left empty.
        answer("Reel")
        assertEquals("Reel.abc [not saved]", activity.title.toString())
        assertTrue(activity.editor().text.startsWith("% This is a comment - first set song number to 1\nX:1\n"))
    }

    @Test
    fun addRefusesAnEmptyNameAndASlash() {
        val activity = launch()
        activity.choose("Add")
        answer("")
        assertEquals("File name must not be empty", ShadowToast.getTextOfLatestToast())
        activity.choose("Add")
        answer("a/b")
        assertEquals("File name must not contain the '/' character.", ShadowToast.getTextOfLatestToast())
        // Neither refused name changes the file being edited; the title is still Demo.abc.
        assertEquals("Demo.abc [not saved]", activity.title.toString())
    }

    @Test
    fun saveWritesTheEditorWithBarLines() {
        val activity = launch()
        // The broken-bar character is written out as a plain bar, so "ab¦cd¦]" is saved as
        // "ab|cd|]".
        activity.editor().setText("X:1\nK:C\nab¦cd¦]\n")
        activity.choose("Save")
        assertEquals("X:1\nK:C\nab|cd|]\n", File(activity.abcDir(), "Demo.abc").readText())
        assertEquals("Demo.abc [saved]", activity.title.toString())
    }

    @Test
    fun loadListsTunesByBaseNameAndLoadsTheChoice() {
        val activity = launch()
        activity.write("b.abc", "X:2\n")
        activity.write("a-b.abc", "X:3\n")
        // The accented title checks that the text loads back unchanged, and a.pdf checks that only
        // .abc files are listed.
        activity.write("a.abc", "X:1\nT:Polska från Älvdalen\n")
        activity.write("a.pdf", "%PDF")
        activity.choose("Load")
        val dialog = latestDialog()
        // The order follows base names: "a" sorts before "a-b" before "b". Comparing whole file
        // names would put a-b.abc first, because '-' sorts before '.'.
        assertEquals(listOf("a.abc", "a-b.abc", "b.abc"), shadowOf(dialog).items.map { it.toString() })
        shadowOf(dialog).clickOnItem(0)
        assertEquals("X:1\nT:Polska från Älvdalen\n", activity.editor().text.toString())
        assertEquals("a.abc [saved]", activity.title.toString())
    }

    @Test
    fun manageRenamesAndRemoves() {
        val activity = launchWithTwoTunes()
        activity.choose("Manage")
        // Index 1 selects b.abc; pressing OK opens the rename prompt, which is filled in with the
        // current name.
        shadowOf(latestDialog()).clickOnItem(1)
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("b.abc", (shadowOf(latestDialog()).view as EditText).text.toString())
        // Renaming to "c" moves b's contents into c.abc and removes b.abc.
        answer("c")
        assertEquals("X:2\n", File(activity.abcDir(), "c.abc").readText())
        assertFalse(File(activity.abcDir(), "b.abc").exists())

        activity.choose("Manage")
        // With no entry picked, the negative button removes the first entry in the list, a.abc.
        latestDialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Removed a.abc", ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.abcDir(), "a.abc").exists())

        // With no tune left the list is empty, and neither button acts on a file.
        File(activity.abcDir(), "c.abc").delete()
        activity.choose("Manage")
        latestDialog().press(AlertDialog.BUTTON_NEGATIVE)
        // On an empty list, remove reports a read failure and rename reports a rename failure; no
        // d.abc is created.
        assertEquals("Failed to read file", ShadowToast.getTextOfLatestToast())
        activity.choose("Manage")
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        answer("d")
        assertEquals("Failed to rename file", ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.abcDir(), "d.abc").exists())
    }

    @Test
    fun renameRefusesEmptySlashAndExistingNames() {
        val activity = launchWithTwoTunes()
        // Each bad name gets its own toast; "b" is refused because b.abc already exists. The
        // assertions after the loop show that neither file changed.
        for ((name, toast) in listOf(
            "" to "File name must not be empty",
            "x/y" to "File name must not contain the '/' character.",
            "b" to "File b.abc already exists!",
        )) {
            activity.choose("Manage")
            latestDialog().press(AlertDialog.BUTTON_POSITIVE)
            answer(name)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertEquals("X:1\n", File(activity.abcDir(), "a.abc").readText())
        assertEquals("X:2\n", File(activity.abcDir(), "b.abc").readText())
    }

    @Test
    fun importTakesTheTextAndItsNameAsAbc() {
        val activity = launch()
        // The source uses CRLF line endings and has no final newline; the import turns it into LF
        // lines ending in a newline and renames song.txt to song.abc.
        activity.write("song.txt", "X:1\r\nT:Song")
        val chooser = activity.pick("Import", File(activity.abcDir(), "song.txt"))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        assertEquals("text/*", chooser.type)
        assertEquals("X:1\nT:Song\n", activity.editor().text.toString())
        assertEquals("song.abc [not saved]", activity.title.toString())
    }

    @Test
    fun bundleOutZipsEveryTuneAndSharesIt() {
        val activity = launchWithTwoTunes()
        activity.choose("Bundle out")
        val send = activity.offered()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        assertEquals("content://se.selvalor.abc.provider/abc/ZapsAllAbcFile.zip", send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        val entries = mutableMapOf<String, String>()
        // Every zip entry is read into a name-to-text map, so both the file set and the contents
        // are compared.
        ZipInputStream(File(activity.abcDir(), "ZapsAllAbcFile.zip").inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes().decodeToString() }
        }
        assertEquals(mapOf("a.abc" to "X:1\n", "b.abc" to "X:2\n"), entries)
    }

    @Test
    fun bundleInWritesEntriesAndSkipsThoseLeavingTheFolder() {
        val activity = launch()
        val zip = File(activity.abcDir(), "in.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, text) in listOf("x.abc" to "X:5\n", "../out.abc" to "X:6\n", "dir/" to "")) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        val chooser = activity.pick("Bundle in", zip)
        assertEquals("application/zip", chooser.type)
        assertEquals("X:5\n", File(activity.abcDir(), "x.abc").readText())
        // The climbing entry must not be written into the parent of the abc folder.
        assertFalse(File(activity.abcDir().parentFile, "out.abc").exists())
        // The result message gives one outcome per entry, in zip order, joined by ",\n".
        assertEquals("x.abc: imported,\n../out.abc: skipped,\nSkipping directory dir/", shadowOf(latestDialog()).message)

        // A bundle cut short ends with the error in the results.
        zip.writeBytes(zip.readBytes().copyOf(40))
        activity.pick("Bundle in", zip)
        assertEquals("x.abc: Unexpected end of ZLIB input stream,\nUnexpected end of ZLIB input stream", shadowOf(latestDialog()).message)
    }
}
