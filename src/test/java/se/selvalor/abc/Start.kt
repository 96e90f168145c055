package se.selvalor.abc

import android.preference.PreferenceManager
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android does, under Robolectric: ZapApp, then ZapsAbc from the launcher
 * intent. Run with `mvn -B test -Dtest=Start`; `-Dserver=URL` points the app at a conversion server.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("server")?.let {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", it).commit()
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(ZapsAbc::class.java, launch).setup().get()
        println("Title: " + activity.title)
        println(activity.findViewById<EditText>(R.id.editor)!!.text)
    }
}
