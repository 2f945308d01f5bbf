/*
 * Maps booster kinds to their drawable icons and builds loose icon views from them, plus a helper
 * that defers a callback until the view has been laid out. getParticle takes its image from
 * getIconResId, so both always show the same icon.
 */
package com.obnenor.merge.game.boosters

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.obnenor.merge.R
import com.obnenor.merge.store.model.BoosterType

/**
 * Calls onAttached once, on a later main-thread pass, after the first layout in which the view is
 * visible.
 */
fun View.onViewAttached(onAttached: (View) -> (Unit)) {
    viewTreeObserver.addOnGlobalLayoutListener(ViewAttachListener(this, onAttached))
}

/**
 * The when is exhaustive, so each new BoosterType needs an icon here.
 */
fun BoosterType.getIconResId(): Int {
    return when (this) {
        BoosterType.UNDO -> R.drawable.ic_undo
        BoosterType.DELETE -> R.drawable.ic_delete_item
        BoosterType.SWAP -> R.drawable.ic_swap_booster
        BoosterType.SPIN -> R.drawable.ic_spins_booster
    }
}

/**
 * Returns a new, unattached view on each call; the caller adds it to a hierarchy.
 */
fun BoosterType.getParticle(context: Context) : ImageView {
    // The view gets no layout params here; FIT_CENTER with adjustViewBounds keeps the drawable's
    // aspect ratio inside whatever params the caller sets.
    return ImageView(context).apply {
        setImageResource(this@getParticle.getIconResId())
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }
}
