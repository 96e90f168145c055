/*
 * Applies the user's stored language preference to the app's resources at startup and again after
 * each configuration change. Reapplying it keeps a system configuration change from replacing the
 * chosen locale. At startup it also creates the shared ZapCompat instance.
 */
package se.selvalor.abc

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager
import android.util.Log

import java.util.Locale

class ZapApp : Application()
{
    override fun onCreate() {
        super.onCreate()
        reloadLocaleForApplication(this)
        compat = ZapCompat.getInstance()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        reloadLocaleForApplication(this)
    }

    companion object {
        var TAG = "Zap App"

        /**
         * Set in onCreate, so it is null only before the application has been created.
         */
        var compat : ZapCompat? = null

        fun reloadLocaleForApplication(ctx : Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
            val prefLang = preferences.getString("selected_language", "system")
            Log.d(TAG, "Preference language: " + prefLang)
            // Only "en", "sv" and "no" map to a locale, so "sv" gives sv_SE. Any other value,
            // including the default "system", yields null and keeps the device locale.
            val newLocale = when (prefLang) {
                "en" -> Locale("en", "NZ")
                "sv" -> Locale("sv", "SE")
                "no" -> Locale("no", "NO")
                else -> null
            }
            if (newLocale != null) {
                Log.d(TAG, "Overriding locale with " + newLocale)
                val res = ctx.getResources()
                val dm = res.getDisplayMetrics()
                val conf = res.getConfiguration()
                // The configuration object is changed in place, and updateConfiguration then
                // applies it to these resources.
                conf.locale = newLocale
                res.updateConfiguration(conf, dm)
            }
        }
    }
}
