package se.selvalor.abc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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

        launch()
        assertSame(changes, ShadowAlertDialog.getLatestAlertDialog())
    }
}
