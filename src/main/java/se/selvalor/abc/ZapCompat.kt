/*
 * Picks and caches one version-specific implementation of the menu and action bar operations for
 * the process. getInstance loads ZapCompatPreHC below Honeycomb and ZapCompatHC otherwise, by name
 * through reflection. That way the class using newer APIs is loaded only on devices that have
 * them.
 */
package se.selvalor.abc

import android.app.Activity
import android.os.Build
import android.view.MenuItem

/**
 * Interface for any operations where the implementation differs between old and new Androids.
 *
 */
abstract class ZapCompat protected constructor() {
    abstract fun hasOptionsMenu(a: Activity?)
    abstract fun prepActionMenu(mi: MenuItem?)

    companion object {

        fun getInstance(): ZapCompat {

            if (sInstance == null) {
                val className = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) "se.selvalor.abc.ZapCompatPreHC" else "se.selvalor.abc.ZapCompatHC"
                try {
                    sInstance = Class.forName(className).asSubclass(ZapCompat::class.java).newInstance()
                } catch (e: Exception) {
                    // Any failure to find or instantiate the class is rethrown as
                    // IllegalStateException.
                    throw IllegalStateException(e)
                }

            }
            return sInstance!!
        }

        // Stays null until the first getInstance call.
        private var sInstance: ZapCompat? = null
    }
}
