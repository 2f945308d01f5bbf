/*
 * Shows game levels as a horizontal, snapping carousel and enlarges the level image nearest the
 * middle. initialize must be called first: it wires the layout manager, the adapter with a data
 * observer, the snap helper and a scroll listener. When the adapter reports a change, the side
 * padding is reset from the first child's width and the list jumps to the adapter's active item.
 * On every scroll, each visible child's image width is recomputed from a Gaussian of its distance
 * to the view's center.
 */
package com.obnenor.merge.game.progress.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.game.R
import kotlin.math.pow

class LevelsCarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : RecyclerView(context, attrs) {

    companion object {
        /**
         * Together these set the scale range: a centered item gets 1 + 0.4 = 1.4 times the base
         * width, items far away approach 1.0, and 150 is the bell's spread in pixels.
         */
        private const val ITEM_SCALE_FACTOR = 0.4f
        private const val MIN_SCALE_OFFSET = 1f
        private const val SCALE_SPREAD_FACTOR = 150.0
    }

    private var levelsAdapter: LevelsCarouselAdapter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private val snapHelper by lazy { LinearSnapHelper() }
    private val itemWidth by lazy { context.resources.getDimensionPixelSize(R.dimen.level_item_size) }

    private fun getGaussianScale(
        viewCenter: Double,
        childCenter: Double,
        minScaleOffset: Float,
        scaleFactor: Float,
        spread: Double
    ): Double {
        // For a child 150 px from center: exponent = -150² / (2·150²) = -0.5, e^-0.5 ≈ 0.607, so
        // scale ≈ 1 + 0.4·0.607 ≈ 1.24.
        return minScaleOffset + scaleFactor * Math.pow(
            Math.E,
            -1.0 * (childCenter - viewCenter).pow(2.0) / (2 * spread.pow(2.0))
        )
    }

    private fun updateChildViews()  {
        val center = width / 2.0
        val scale = ITEM_SCALE_FACTOR
        val offset = MIN_SCALE_OFFSET
        val spread = SCALE_SPREAD_FACTOR
        for (i in 0 until childCount) {
            // getChildAt returns null for an index it has no child at, which ends the loop.
            val child = getChildAt(i) ?: break
            val childCenter = (child.left + child.right) / 2.0
            val newScale =
                getGaussianScale(center, childCenter, offset, scale, spread)
            updateViewScale(child, newScale)
        }
    }

    private fun updateSidePadding() {
        getChildAt(0)?.also {
            // With a 1080 px view and a 200 px child, padding is 440 px on each side, so the first
            // and last items can be snapped to the middle.
            val snapPadding = (width / 2) - (it.width / 2)
            setPadding(snapPadding, 0, snapPadding, 0)
        }
    }

    private val dataObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            // Posted so the padding and scroll run after the pending change has been handled, when
            // children may exist to measure.
            post {
                updateSidePadding()
                scrollToPosition(levelsAdapter?.getActiveItemPosition() ?: 0)
            }
        }
    }

    private fun updateViewScale(view: View, scale: Double) {
        val image = view.findViewById<LottieAnimationView>(R.id.levelImageView)
        val layoutParams = image.layoutParams
        layoutParams.width = (itemWidth * scale).toInt()
        image.layoutParams = layoutParams
    }

    private val scrollListener = object : OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            post {
                updateChildViews()
            }
        }
    }

    fun initialize(newAdapter: LevelsCarouselAdapter) {
        levelsAdapter = newAdapter
        linearLayoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        layoutManager = linearLayoutManager
        // The observer is registered on the adapter itself, so only changes that report through
        // onChanged trigger re-padding and re-centering.
        newAdapter.registerAdapterDataObserver(dataObserver)
        adapter = newAdapter
        snapHelper.attachToRecyclerView(this)
        addOnScrollListener(scrollListener)
    }
}
