/*
 * Tests of the Share and Feedback menu items. Each sends an ACTION_SEND intent through a chooser,
 * and the offered helper catches the wrapped intent. Share carries "Abc: " plus the file name as
 * subject, the editor text, and the current file as a provider content URI. Feedback carries one
 * fixed recipient, a subject and a body from string resources, and the same file URI.
 */
package se.selvalor.abc

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendTest {
    @Test
    fun shareSendsSubjectTextAndFile() {
        val activity = launch()
        // The text is only set, not saved, and the shared text is what the editor holds.
        activity.editor().setText("X:1\nT:Vals\n")
        activity.choose("Share")
        val send = activity.offered()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Abc: Demo.abc", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("X:1\nT:Vals\n", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Uri.parse("content://se.selvalor.abc.provider/abc/Demo.abc"), send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun feedbackMailsTheFileToTheMaker() {
        val activity = launch()
        activity.choose("Feedback")
        val mail = activity.offered()
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The recipient list is a one-element array, not a single string extra.
        assertArrayEquals(arrayOf("feedback@abc.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(activity.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(activity.getString(R.string.mail_body), mail.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Uri.parse("content://se.selvalor.abc.provider/abc/Demo.abc"), mail.getParcelableExtra(Intent.EXTRA_STREAM))
    }
}
