/*
 * Robolectric tests that drive the app's options menu and its language handling, using the shared
 * launch and choose helpers. The Help and Changes tests find a WebView as the last child of a
 * titled dialog and check the URL it loaded. The About test catches the intent that ZapsAbc starts
 * and builds AboutActivity from that same intent. The language test writes the selected_language
 * preference before each call to the application's onCreate or onConfigurationChanged, then reads
 * the locale back from the resources' configuration.
 */
package se.selvalor.abc

import android.content.res.Configuration
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun helpAndChangesOpenTheirPageInATitledDialog() {
        val activity = launch()
        // Each pair is a menu title and the page name expected in the URL; for example, Changes
        // must load the changelog page.
        for ((title, page) in listOf("Help" to "index", "Changes" to "changelog")) {
            activity.choose(title)
            assertEquals(title, shadowOf(latestDialog()).title)
            val frame = shadowOf(latestDialog()).view as FrameLayout
            // The WebView is taken as the frame's last child, so any views the dialog adds before
            // it do not change the lookup.
            val url = shadowOf(frame.getChildAt(frame.childCount - 1) as WebView).lastLoadedUrl
            assertTrue(url, url.startsWith("https://abc.example/android/abc/$page?device="))
            // Beyond the page, the query must carry a finger parameter and end with version 1.0,
            // the same version the About title shows.
            assertTrue(url, url.contains("&finger=") && url.endsWith("&version=1.0"))
        }
    }

    @Test
    fun aboutShowsNameAndVersionWithIcon() {
        val activity = launch()
        activity.choose("About")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, started.component!!.className)
        // AboutActivity is built from the captured intent, so it runs with whatever ZapsAbc put
        // into that intent.
        val about = Robolectric.buildActivity(AboutActivity::class.java, started).setup().get()
        val title = about.findViewById<android.widget.TextView>(android.R.id.title)!!
        assertTrue(title.isShown)
        assertEquals("Abc 1.0", title.text.toString())
        assertEquals(about.getString(R.string.about_text), about.findViewById<android.widget.TextView>(R.id.tv_about)!!.text.toString())
        assertTrue(about.window.hasFeature(Window.FEATURE_LEFT_ICON))
    }

    @Test
    fun chosenLanguageIsAppliedAtStartAndOnConfigurationChange() {
        val app = RuntimeEnvironment.getApplication() as ZapApp
        // The system locale is read before any preference is applied, so the last step can restore
        // it and compare against it.
        val system = app.resources.configuration.locale
        // Each preference code maps to a full locale with a country, so "en" must give en_NZ and
        // not a bare English locale.
        for ((choice, locale) in listOf("en" to Locale("en", "NZ"), "sv" to Locale("sv", "SE"), "no" to Locale("no", "NO"))) {
            setPreference("selected_language", choice)
            app.onCreate()
            assertEquals(locale, app.resources.configuration.locale)
        }
        setPreference("selected_language", "sv")
        // This acts as if the system pushed its own locale back; the app must apply the chosen
        // sv_SE again instead of keeping what it was given.
        app.onConfigurationChanged(Configuration(app.resources.configuration).apply { locale = system })
        assertEquals(Locale("sv", "SE"), app.resources.configuration.locale)
        setPreference("selected_language", "system")
        // The resources are first reset to the system locale, so this step checks only that
        // "system" leaves the locale alone; without the reset the locale would still be sv_SE.
        app.resources.updateConfiguration(Configuration(app.resources.configuration).apply { locale = system }, null)
        app.onCreate()
        assertEquals(system, app.resources.configuration.locale)
    }
}
