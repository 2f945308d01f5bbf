/*
 * Window helpers: checking whether an activity's system UI flags mean full screen, reading the
 * display width in pixels, reporting the top cutout inset, and showing a dialog in immersive mode.
 */
package com.obnenor.gandalf.utils.extensions

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowManager

fun Activity.isFullScreen(): Boolean {
    // Kotlin applies `and` before `==`, so this is true only when both the HIDE_NAVIGATION and
    // LAYOUT_FULLSCREEN bits are set.
    val isNavigationHidden = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    return if (isNavigationHidden) {
        val uiOptions = window.decorView.systemUiVisibility
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        uiOptions and flags == flags
    } else {
        false
    }
}

fun WindowManager.getDisplayWidth(): Int {
    val size = Point()
    defaultDisplay.getSize(size)
    return size.x
}

/**
 * Below API 28 no listener is set, so apply never runs; a missing cutout reports 0, and the insets
 * are passed back unconsumed.
 */
inline fun View.setupCutoutInsets(crossinline apply : (insetTop : Int) -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        setOnApplyWindowInsetsListener { _, insets ->
            apply(insets.displayCutout?.safeInsetTop ?: 0)
            return@setOnApplyWindowInsetsListener insets
        }
    }
}

/**
 * The window is non-focusable while show() runs, so taking focus does not reset the immersive
 * flags set before it; clearing the flag afterwards lets the dialog take input.
 */
fun Dialog.showFullScreen() {
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )

    window?.decorView?.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LOW_PROFILE or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window?.attributes?.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }

    show()

    window?.clearFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
}
