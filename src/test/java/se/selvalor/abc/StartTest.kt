package se.selvalor.abc

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsDefaultTuneAndChangeLogOncePerVersion() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ZapApp::class.java, app.javaClass)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(ZapsAbc::class.java, launch).setup().get()
        assertEquals("Demo.abc [not saved]", activity.title.toString())
        assertEquals(app.getString(R.string.default_tune), activity.findViewById<EditText>(R.id.editor)!!.text.toString())
        val changes = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Changes", shadowOf(changes).title.toString())

        Robolectric.buildActivity(ZapsAbc::class.java, launch).setup()
        assertSame(changes, ShadowAlertDialog.getLatestAlertDialog())
    }
}
