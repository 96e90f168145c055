/*
 * Shows the about screen with the app icon at the left of the title bar. It then sets the title to
 * the app name followed by the installed version name.
 */
package se.selvalor.abc

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Window

class AboutActivity : Activity()
{
    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        /* Request the app icon to be shown at the left of the title */
        requestWindowFeature(Window.FEATURE_LEFT_ICON)
        setContentView(R.layout.about)
        // The left-icon feature is requested before setContentView, and its drawable is set only
        // after the content view exists.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon)
        val pm = packageManager
        var pi : PackageInfo
        try {
            pi = pm.getPackageInfo(packageName, 0)!!
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the title is left unchanged.
            return
        }
        title = resources.getString(R.string.app_name) + " " + pi.versionName
    }
}
