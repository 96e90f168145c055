package se.selvalor.abc

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does, under Robolectric: ZapApp, then ZapsAbc from the launcher
 * intent. Run with `mvn -B test -Dtest=Start`; `-Dserver=URL` points the app at a conversion server.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        System.getProperty("server")?.let { setPreference("server", it) }
        val activity = launch()
        println("Title: " + activity.title)
        println(activity.editor().text)
    }
}
