package se.selvalor.abc

import android.app.Activity
import android.view.MenuItem

/**
 * Operations on pre HC where the new APIs are not available.
 *
 */
class ZapCompatPreHC : ZapCompat() {
    /**
     * Older releases have no action bar, so both methods do nothing.
     */
    override fun prepActionMenu(mi: MenuItem?) {
        // No operation in older versions
    }

    override fun hasOptionsMenu(a: Activity?) {
    // No operation in older versions
    }
}
