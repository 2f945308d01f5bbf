/*
 * Waits for the first global layout pass in which the view is visible, then posts the onAttached
 * callback with that view so it runs after the current layout pass.
 */
package com.obnenor.merge.game.boosters

import android.view.View
import android.view.ViewTreeObserver

internal class ViewAttachListener(
    private val view: View,
    private val onAttached: (View) -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.visibility == View.VISIBLE) {
            // The listener removes itself first, so the callback is posted only once even though
            // layout passes keep coming.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            view.post(ViewAttachRunnable(this))
        }
    }

    internal class ViewAttachRunnable(private val listener: ViewAttachListener) : Runnable {
        override fun run() {
            listener.onAttached.invoke(listener.view)
        }
    }
}
