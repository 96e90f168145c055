package se.selvalor.abc

import android.app.Activity
import android.view.MenuItem
import android.view.Window

/**
 * Operations on HC and later where the APIs are available.
 *
 */
class ZapCompatHC : ZapCompat() {
    override fun prepActionMenu(mi: MenuItem?) {
        mi!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
    }

    override fun hasOptionsMenu(ctx : Activity?) {
        // This must run before the activity sets its content view.
        ctx!!.getWindow().requestFeature(Window.FEATURE_ACTION_BAR) // Can't do this in preHC-code
    }
}
