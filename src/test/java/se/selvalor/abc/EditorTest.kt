/*
 * Tests of the editor's note, timing and misc keys, of typing after a save, and of the verify
 * button's split into tunes. The choice helper reads the labels of the newest list dialog and then
 * clicks one entry. savedWith starts each key test from a saved state, so an edit visibly turns
 * the title from "[saved]" to "[not saved]". Each key opens its list on a click and a different
 * list on a long click, and the chosen text goes in at the cursor or replaces the selection.
 */
package se.selvalor.abc

import android.app.AlertDialog
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /** The labels of the latest list dialog, then the entry at index is chosen. */
    private fun choice(index: Int): List<String> {
        val dialog = latestDialog()
        val adapter = dialog.listView.adapter
        // Each adapter item is a map whose "label" entry holds the text shown for that row.
        val labels = (0 until adapter.count).map { (adapter.getItem(it) as Map<*, *>)["label"].toString() }
        // The labels are collected before the click, so the returned list describes the dialog as
        // the user saw it.
        shadowOf(dialog).clickOnItem(index)
        return labels
    }

    private fun savedWith(text: String): ZapsAbc {
        val activity = launch()
        activity.editor().setText(text)
        activity.choose("Save")
        // Saving first gives a known "[saved]" title, which later edits are expected to change.
        assertEquals("Demo.abc [saved]", activity.title.toString())
        return activity
    }

    @Test
    fun noteKeyInsertsTheChosenAccidentalOverTheSelection() {
        val activity = savedWith("ABCD")
        activity.editor().setSelection(1, 3)
        activity.click(R.id.c)
        assertEquals("Insert c as", shadowOf(latestDialog()).title)
        // Index 1 is Sharp, so the selection "BC" (positions 1 to 3) is replaced by "^c", which
        // gives "A^cD".
        assertEquals(listOf("Plain", "Sharp ^", "Flat _", "Natural ="), choice(1))
        assertEquals("A^cD", activity.editor().text.toString())
        assertEquals("Demo.abc [not saved]", activity.title.toString())

        // A long click on the g key offers upper-case G; the flat "_G" is then inserted at the
        // cursor after "^c".
        activity.longClick(R.id.g)
        assertEquals("Insert G as", shadowOf(latestDialog()).title)
        choice(2)
        assertEquals("A^c_GD", activity.editor().text.toString())
    }

    @Test
    fun timingKeyInsertsMultipliersOrDots() {
        val activity = savedWith("")
        activity.click(R.id.num)
        assertEquals(listOf("Double 2", "Half /2", "Third /3", "Quarter /4", "Eighth /8"), choice(1))
        activity.longClick(R.id.num)
        // Half gave "/2" and "Half n dot" gives ">", so the text becomes "/2>".
        assertEquals(listOf("Dotted .", "Double dotted ..", "Half n dot >", "Dot n half <"), choice(2))
        assertEquals("/2>", activity.editor().text.toString())
    }

    @Test
    fun miscKeyInsertsBarsRestsAndSlurs() {
        val activity = savedWith("")
        activity.click(R.id.misc)
        // Index 4 is both the entry chosen and the label checked, so the inserted text is "|:".
        assertEquals("Begin repeat |:", choice(4)[4])
        activity.longClick(R.id.misc)
        assertEquals("Begin slur (", choice(3)[3])
        assertEquals("|:(", activity.editor().text.toString())
    }

    @Test
    fun firstKeyTypedAfterSaveRetitles() {
        val activity = savedWith("X:1\n")
        // A real key event is used here rather than setText, because the retitle must happen on
        // typed input.
        activity.editor().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals("Demo.abc [not saved]", activity.title.toString())
    }

    @Test
    fun verifySplitsTheTextIntoTunesAtX() {
        val activity = launch()
        activity.editor().setText("no tunes here")
        activity.click(R.id.verifyAbc)
        // Text with no X: line produces only a toast.
        assertEquals("Unable to find any abc references.\nPlease check your X: lines!", ShadowToast.getTextOfLatestToast())

        val notice = "Not yet implemented. Use the middle 'eye' button to get remote verification for now."
        activity.editor().setText("%header\nX:1\nT:One\nabc\n")
        val before = latestDialog()
        activity.click(R.id.verifyAbc)
        assertEquals(notice, ShadowToast.getTextOfLatestToast())
        // With exactly one tune, verify goes straight to the notice; the latest dialog being
        // unchanged shows that no selection list opened.
        assertEquals(before, latestDialog())

        activity.editor().setText("%header\nX:1\nT:One\nabc\nX:2\nT:Two\ncde\n")
        activity.click(R.id.verifyAbc)
        val select = latestDialog()
        assertNotSame(before, select)
        assertEquals("Select tune", shadowOf(select).title)
        val adapter = select.listView.adapter
        // The header before the first X: line is not a tune; each entry combines its X number and
        // its T title, as in "2: Two".
        assertEquals(listOf("1: One", "2: Two"), (0 until adapter.count).map { (adapter.getItem(it) as Map<*, *>)["title"] })
        // The toast is cleared first, so the notice checked next can only come from picking the
        // tune.
        ShadowToast.reset()
        shadowOf(select).clickOnItem(1)
        assertEquals(notice, ShadowToast.getTextOfLatestToast())

        activity.click(R.id.verifyAbc)
        // Picking index 1 (tune 2) is remembered, and the next verify offers it again on the
        // neutral button.
        assertEquals("Same as last: 2", latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
    }
}
