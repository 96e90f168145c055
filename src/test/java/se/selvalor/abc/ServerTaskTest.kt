/*
 * Tests of conversion requests against a MockWebServer whose URL is stored as the "server"
 * preference before launch. reply queues a JSON array of {name, type, body} entries with base64
 * bodies, in the form the app parses. convert clicks a button and waits for the progress dialog to
 * close. Each test then checks the request path or body, the files written to the abc folder, the
 * intent offered, and the status line with its color.
 */
package se.selvalor.abc

import android.content.Intent
import android.graphics.Color
import android.util.Base64
import android.view.inputmethod.EditorInfo
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerTaskTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server and request
     * count.
     */
    private val server = MockWebServer()

    @Before
    fun startServer() {
        server.start()
        // The preference is written before launch, so the app posts to this base URL; the request
        // paths below show abcconvert2.php appended after /abc/.
        setPreference("server", server.url("/abc/").toString())
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    private fun file(name: String, type: String, data: ByteArray) =
        """{"name":"$name","type":"$type","body":"${Base64.encodeToString(data, Base64.NO_WRAP)}"}"""

    private fun reply(vararg files: String) =
        server.enqueue(MockResponse().setBody(files.joinToString(",", "[", "]")))

    @Test
    fun demosAreSavedAndCounted() {
        reply(file("Reel.abc", "ext/vnd.abc", "X:1\nT:Reel\n".toByteArray()), file("Jig.abc", "ext/vnd.abc", "X:2\n".toByteArray()))
        val activity = launch()
        activity.convert { choose("Demos") }
        // Only the part before &device= is compared, because the rest of the query varies.
        assertEquals("/abc/abcconvert2.php?action=demos&filename=Demo.abc", server.takeRequest().path!!.substringBefore("&device="))
        assertEquals("Fetched 2 demos", activity.status().text.toString())
        assertEquals("X:1\nT:Reel\n", File(activity.abcDir(), "Reel.abc").readText())
        assertTrue(File(activity.abcDir(), "Jig.abc").exists())
    }

    @Test
    fun showPdfSavesTunePostsItAndOffersThePdf() {
        val pdf = "%PDF-1.4 tune".toByteArray()
        reply(file("Demo.pdf", "application/pdf", pdf))
        val activity = launch()
        activity.editor().setText("X:1\nT:A¦B\n")
        activity.convert { click(R.id.showPdf) }
        val request = server.takeRequest()
        assertTrue(request.path!!.startsWith("/abc/abcconvert2.php?action=pdf&filename=Demo.abc&device="))
        // The broken-bar character becomes a plain bar both in the posted body and in the saved
        // file.
        assertEquals("X:1\nT:A|B\n", request.body.readUtf8())
        assertEquals("X:1\nT:A|B\n", File(activity.abcDir(), "Demo.abc").readText())
        assertArrayEquals(pdf, File(activity.abcDir(), "Demo.pdf").readBytes())
        val view = activity.offered()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("content://se.selvalor.abc.provider/abc/Demo.pdf", view.data.toString())
        assertEquals("Presented Demo.pdf", activity.status().text.toString())
        assertEquals("Demo.abc [saved]", activity.title.toString())
    }

    @Test
    fun playMidiOffersTheMidiFile() {
        // The bytes are only file content to write and offer; their value is not checked.
        reply(file("Demo.mid", "audio/midi", byteArrayOf(0x4d, 0x54, 0x68, 0x64)))
        val activity = launch()
        activity.convert { click(R.id.playMidi) }
        assertTrue(server.takeRequest().path!!.contains("action=midi&filename=Demo.abc"))
        assertEquals("audio/midi", activity.offered().type)
        assertTrue(File(activity.abcDir(), "Demo.mid").exists())
    }

    @Test
    fun unchangedTuneReusesTheStoredPdf() {
        reply(file("Demo.pdf", "application/pdf", "%PDF".toByteArray()))
        val activity = launch()
        activity.convert { click(R.id.showPdf) }
        activity.offered()
        activity.convert { click(R.id.showPdf) }
        // The second click reuses the stored PDF, so the server still counts one request and the
        // status adds "[cached]".
        assertEquals(1, server.requestCount)
        assertEquals("content://se.selvalor.abc.provider/abc/Demo.pdf", activity.offered().data.toString())
        assertEquals("Presented Demo.pdf [cached]", activity.status().text.toString())

        // The on-screen keyboard commits text without key events; the edit is converted anew.
        reply(file("Demo.pdf", "application/pdf", "%PDF".toByteArray()))
        // commitText edits the text without any key event, yet the next click must still send a
        // new request, so the count rises to 2.
        activity.editor().onCreateInputConnection(EditorInfo())!!.commitText("abc", 1)
        activity.convert { click(R.id.showPdf) }
        assertEquals(2, server.requestCount)
        assertEquals("Presented Demo.pdf", activity.status().text.toString())
    }

    @Test
    fun failedConversionsShowTheirMessageInMagenta() {
        // The four queued responses are used one per click, in order: a plain-text body shown
        // as-is, a 401, a 503 whose code is added on a new line, and an empty body.
        server.enqueue(MockResponse().setBody("abcm2ps failed: no tune"))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody(""))
        val activity = launch()
        val messages = listOf(
            "abcm2ps failed: no tune",
            "Incorrect authentication from server. Application may need upgrade.",
            "Unexpected server response. Try upgrading, wait a bit or read Help & Tips.\n503",
            "Unexpected empty message from server. Probably due to maintenance - try again later.",
        )
        for (message in messages) {
            activity.convert { click(R.id.playMidi) }
            assertEquals(message, activity.status().text.toString())
            assertEquals(Color.MAGENTA, activity.status().currentTextColor)
        }
        // With the server stopped, the connection fails, which produces a different message from
        // the error responses above.
        server.shutdown()
        activity.convert { click(R.id.showPdf) }
        assertEquals("Failed to connect. Try later...", activity.status().text.toString())
    }

    @Test
    fun returnedNameLeavingTheFolderIsSkipped() {
        // The name returned climbs out of the folder; nothing is written there, nothing is
        // offered, and the status stays empty.
        reply(file("../Demo.pdf", "application/pdf", "%PDF".toByteArray()))
        val activity = launch()
        activity.convert { click(R.id.showPdf) }
        assertFalse(File(activity.abcDir().parentFile, "Demo.pdf").exists())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("", activity.status().text.toString())
    }
}
