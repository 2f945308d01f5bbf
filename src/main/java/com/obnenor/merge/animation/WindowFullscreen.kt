/*
 * Puts a window into sticky immersive fullscreen. configFullscreenMode lets the layout extend past
 * the screen limits, sets the system UI flags that hide the status and navigation bars, and
 * listens for visibility changes. On such a change it restores the flags through ensureFullscreen.
 * Both functions log and swallow any exception instead of letting it reach the caller.
 */
package com.obnenor.merge.animation

import android.view.View
import android.view.Window
import android.view.WindowManager
import timber.log.Timber

fun Window.configFullscreenMode() {
    try {
        // FLAG_LAYOUT_NO_LIMITS lets window content extend beyond the screen's normal bounds,
        // under the system bars.
        addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        decorView.apply {
            // These flags must match ensureFullscreen so both paths give the same state.
            systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

            // Reapplies the flags once the system drops immersive sticky, for example after the
            // bars are revealed. The flags set there include sticky, so no loop follows.
            setOnSystemUiVisibilityChangeListener { visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0) {
                    // Example: when the bars return and the reported flags lack IMMERSIVE_STICKY,
                    // the masked check gives 0 and the full flag set is applied again.
                    ensureFullscreen()
                }
            }
        }
    } catch (e: Exception) {
        Timber.e(e)
    }
}

fun Window.ensureFullscreen() {
    try {
        // These flags must match configFullscreenMode.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    } catch (e: Exception) {
        Timber.e(e)
    }
}
