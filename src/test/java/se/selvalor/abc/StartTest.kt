/*
 * Tests the first start: ZapApp is the application class, ZapsAbc opens on an unsaved Demo.abc
 * holding the default tune, and a Changes dialog loads the changelog page. Launching again with
 * the same version must not add a dialog, so the latest dialog is still the same object.
 */
package se.selvalor.abc

import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsDefaultTuneAndChangeLogOncePerVersion() {
        assertEquals(ZapApp::class.java, RuntimeEnvironment.getApplication().javaClass)
        val activity = launch()
        assertEquals("Demo.abc [not saved]", activity.title.toString())
        assertEquals(activity.getString(R.string.default_tune), activity.editor().text.toString())
        val changes = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Changes", shadowOf(changes).title.toString())
        val frame = shadowOf(changes).view as FrameLayout
        val url = shadowOf(frame.getChildAt(frame.childCount - 1) as WebView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://abc.example/android/abc/changelog?device="))

        // A second launch with an unchanged version leaves the earlier Changes dialog as the
        // latest, which shows that the changelog appears only once per version.
        launch()
        assertSame(changes, ShadowAlertDialog.getLatestAlertDialog())
    }
}
