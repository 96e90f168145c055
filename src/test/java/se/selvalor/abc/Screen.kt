package se.selvalor.abc

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Starts ZapsAbc from the launcher intent, as the app is started. */
fun launch(): ZapsAbc {
    // FileProvider keeps the folders of its first use, and each test has a folder of its own.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(ZapsAbc::class.java, intent).setup().get()
}

fun setPreference(key: String, value: String) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putString(key, value).commit()
}

/** Chooses the options-menu item with this title. */
fun ZapsAbc.choose(title: String) {
    val menu = RoboMenu(this)
    onCreateOptionsMenu(menu)
    onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title })
}

fun ZapsAbc.click(id: Int) = findViewById<View>(id)!!.performClick()

fun ZapsAbc.longClick(id: Int) = findViewById<View>(id)!!.performLongClick()

fun ZapsAbc.editor(): EditText = findViewById(R.id.editor)!!

fun ZapsAbc.status(): TextView = findViewById(R.id.msg)!!

fun ZapsAbc.abcDir(): File = getAbcDir(this)!!

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

/** Clicks the dialog's button of this kind, such as AlertDialog.BUTTON_POSITIVE. */
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Clicks a view that starts the server task and waits until its progress dialog closes. */
fun ZapsAbc.convert(start: ZapsAbc.() -> Unit) {
    start()
    val progress = ShadowDialog.getLatestDialog()
    val end = System.currentTimeMillis() + 20000
    while (progress.isShowing && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The intent that the last chooser offered. */
fun ZapsAbc.offered(): Intent =
    shadowOf(this).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
