/*
 * Adjusts views for window insets and the display cutout. doOnApplyWindowInsets takes one snapshot
 * of the view's padding and margins. It sends every inset pass to a block along with that
 * snapshot, and requests insets once the view is attached. getMarginTopToHandleCutout builds on it
 * to compute the original top margin plus the cutout's safe top inset, and addCutoutToMarginTop
 * writes that value into the layout params. Working from the snapshot keeps repeated passes from
 * adding the inset twice.
 */
package com.obnenor.merge.animation

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

fun View.addCutoutToMarginTop() {
    // Throws if the layout params are not MarginLayoutParams.
    getMarginTopToHandleCutout { view, topMargin ->
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        // Example: a 16 px initial top margin and a 24 px safe top inset give 40, and a later
        // inset pass gives 40 again, not 64.
        params.topMargin = topMargin
        // Assigning layoutParams back makes the view request a new layout, so the changed margin
        // takes effect.
        view.layoutParams = params
    }
}

/**
 * Calls [block] with the view's initial padding and margin whenever window insets are applied.
 * @param [block] the action to run on each [OnApplyWindowInsetsListener] call.
 */
fun View.doOnApplyWindowInsets(block: (View, WindowInsetsCompat, Rect, Rect) -> WindowInsetsCompat) {
    // Create a snapshot of the view's padding state
    val initialPadding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
    // Layout params without margins give an all-zero rect.
    val initialMargin = (layoutParams as? ViewGroup.MarginLayoutParams)?.run {
        Rect(leftMargin, topMargin, rightMargin, bottomMargin)
    } ?: Rect()

    // Set an actual OnApplyWindowInsetsListener which proxies to the given
    // lambda, also passing in the original padding state
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        block(v, insets, initialPadding, initialMargin)
    }

    // request some insets
    requestApplyInsetsWhenAttached()
}

fun View.getMarginTopToHandleCutout(action: (View, Int) -> Unit) {
    // A null displayCutout, as on screens without one, adds 0, so the view keeps its original top
    // margin.
    doOnApplyWindowInsets { view, insets, _, initialMargin ->
        action(view, initialMargin.top + (insets.displayCutout?.safeInsetTop ?: 0))
        // Insets are returned as-is, so children still receive them.
        insets
    }
}

/**
 * Call [View.requestApplyInsets] in a safe way. If we're attached it calls it straight-away.
 * If not it sets an [View.OnAttachStateChangeListener] and waits to be attached before calling
 * [View.requestApplyInsets].
 */
fun View.requestApplyInsetsWhenAttached() {
    // Insets are only dispatched to attached views, so an early request would be lost.
    if (isAttachedToWindow) {
        // We're already attached, just request as normal
        requestApplyInsets()
    } else {
        // We're not attached to the hierarchy, add a listener to
        // request when we are
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removing the listener first makes this a one-time request, even if the view is
                // reattached.
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}
