/*
 * Dims the screen by drawing a full-size mask bitmap in a dimming color, then erasing holes shaped
 * like the opaque pixels of each cutout view. It also decides, for each touch, whether the overlay
 * consumes it. Cutout and pass-through views are kept in two lists: onDraw reads only the cutouts,
 * while the hit test used by onTouchEvent and the tap listener reads both lists. Every touch goes
 * through a gesture detector first, so a confirmed single tap outside all listed views reaches the
 * dimmed-area click listener. reset clears the listener, both lists and all children, then
 * detaches the overlay, so views and the listener must be added again afterwards.
 */
package com.obnenor.merge.game.actions.position

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import com.obnenor.merge.game.R
import com.obnenor.merge.animation.absolutePosition
import com.obnenor.merge.animation.fadeIn
import com.obnenor.merge.animation.removeFromParent
import com.obnenor.merge.animation.snapshot
import kotlin.math.roundToInt

/**
 * Overlay that dims the whole screen.
 * [cutoutViews] - included views will be excluded from the dimmed area
 * [passThroughViews] stay dimmed, but touches on them pass through the overlay.
 * Touches on [cutoutViews] pass through as well.
 *
 * What you should do:
 * 1. Instantiate an overlay.
 * 2. Add an overlay to root viewgroup (such as Activity)
 * 3. Call [addCutoutView] and [addPassThroughView] with the views to exclude
 * 4. Call [showPopover] if needed.
 * 5. Call [reset] to reset and remove overlay
 * */
class DimmedOverlay(
    context: Context
) : RelativeLayout(context) {

    /**
     * Each view's alpha shape is punched out of the mask in onDraw, and touches inside its bounds
     * fall through.
     */
    private val cutoutViews = arrayListOf<View>()
    /**
     * These stay dimmed, but the touch hit test treats their bounds the same way as cutouts.
     */
    private val passThroughViews = arrayListOf<View>()
    private lateinit var mDetector: GestureDetectorCompat
    /**
     * The CLEAR transfer mode zeroes destination pixels wherever the source has alpha, so drawing
     * an alpha snapshot with this paint erases that shape from the mask.
     */
    private val holePaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        color = 0
        isAntiAlias = true
    }
    /**
     * Called only for confirmed single taps outside every listed view. It is null after reset.
     */
    private var dimmedAreaClickListener: DimmedAreaClickListener? = null

    init {
        initGestureDetector()
    }

    fun addCutoutView(target: View): DimmedOverlay {
        cutoutViews.add(target)
        return this
    }

    fun addPassThroughView(target: View): DimmedOverlay {
        passThroughViews.add(target)
        return this
    }

    fun initGestureDetector() {
        // Important for call onDraw()
        setWillNotDraw(false)
        // The detector is created once from init; calling this again replaces it.
        mDetector = GestureDetectorCompat(context,
            DimmedTouchListener()
        )
    }

    /**
     * Compares the rounded event coordinates with each view's absolutePosition rectangle, with
     * edges inclusive. For example, a view at x 100 with width 50 matches x values from 100 to
     * 150. A null event gives false.
     */
    private fun isTouchInsideViews(e: MotionEvent?): Boolean {
        e?.let {
            val x = e.x.roundToInt()
            val y = e.y.roundToInt()

            cutoutViews.forEach { view ->
                val pos = view.absolutePosition

                val startX = pos.x
                val endX = startX + view.width
                val startY = pos.y
                val endY = startY + view.height

                // return@forEach only skips this view, while return true leaves the whole function
                // at the first match.
                if (startX > x || endX < x) return@forEach
                if (startY > y || endY < y) return@forEach
                return true
            }

            passThroughViews.forEach { view ->
                val pos = view.absolutePosition

                val startX = pos.x
                val endX = startX + view.width
                val startY = pos.y
                val endY = startY + view.height

                if (startX > x || endX < x) return@forEach
                if (startY > y || endY < y) return@forEach
                return true
            }
        }

        return false
    }

    fun reset() {
        dimmedAreaClickListener = null
        cutoutViews.clear()
        passThroughViews.clear()
        // Dropping all children also removes any popover added through showPopover before the
        // overlay detaches itself.
        removeAllViews()
        this.removeFromParent()
    }

    fun showPopover(popover: Popover?): DimmedOverlay {
        // The add is posted to the UI thread's queue rather than run immediately. A null popover
        // adds nothing, but this is still returned for chaining.
        postDelayed({
            popover?.let {
                this.addView(it)
                it.fadeIn(180L)
            }
        }, 0)

        return this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Raises the overlay above siblings with a lower Z so it draws on top of them.
        translationZ = 30f
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // A new mask the size of the overlay is allocated and recycled on every draw, which is why
        // the allocation lint is suppressed.
        val alphaMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val maskCanvas = Canvas(alphaMask)
        maskCanvas.drawColor(ContextCompat.getColor(context, R.color.dimmedOverlayDefault))

        cutoutViews.forEach { view ->
            if (view.parent == null) return@forEach

            val pos = view.absolutePosition
            val rawSnapshot = view.snapshot()
            // extractAlpha keeps only the alpha channel, so the hole follows the view's drawn
            // pixels rather than its rectangle.
            val alphaSnapshot = rawSnapshot.extractAlpha()
            maskCanvas.drawBitmap(alphaSnapshot, pos.x.toFloat(), pos.y.toFloat(), holePaint)
            rawSnapshot.recycle()
            alphaSnapshot.recycle()
        }
        canvas?.drawBitmap(alphaMask, 0f, 0f, null)
        alphaMask.recycle()
    }

    private inner class DimmedTouchListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * This runs only once the detector has ruled out a double tap, and a tap inside any listed
         * view does not reach the listener.
         */
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            if (!isTouchInsideViews(e)) dimmedAreaClickListener?.onClick()
            return super.onSingleTapConfirmed(e)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        mDetector.onTouchEvent(event)
        // Returning false lets touches inside listed views go to the views beneath; returning true
        // consumes everything else so dimmed content can't be touched. Every event is fed to the
        // detector first.
        return !isTouchInsideViews(event)
    }

    fun setDimmedAreaClickListener(listener: DimmedAreaClickListener) {
        dimmedAreaClickListener = listener
    }

    interface DimmedAreaClickListener {
        fun onClick()
    }
}
