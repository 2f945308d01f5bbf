/*
 * Shows one digit as a Lottie flip animation inside a 2:3 box. setValue and setMax store the digit
 * and its limit, then animateToCurrent posts a marker range picked by selectFrames to the lazily
 * built animation view. That view is added on attach and removed on detach, and it is replayed
 * without motion each time it is attached.
 */
package com.obnenor.merge.promo.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import kotlin.math.min

class FlipNumberView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    private val lottieAnimationView by lazy {
        LottieAnimationView(context).apply {
            setAnimation("animations/flip_num/data.json")
            speed = 2f
        }
    }

    private var currentValue = 9
    private var maxValue = 9

    // Picks the start and end frame markers of the flip animation for the current value
    private fun selectFrames(frames: (start: String, end: String) -> Unit) =
        when (currentValue) {
            0 -> frames("9", "10")
            1 -> frames("8", "9")
            // Under a limit of 2, 3 or 5, the digit equal to the limit uses its own marker pair.
            2 -> if (maxValue == 2) frames("18", "19") else frames("7", "8")
            3 -> if (maxValue == 3) frames("16", "17") else frames("6", "7")
            4 -> frames("5", "6")
            5 -> if (maxValue == 5) frames("14", "15") else frames("4", "5")
            6 -> frames("3", "4")
            7 -> frames("2", "3")
            8 -> frames("1", "2")
            9 -> frames("10", "11")
            else -> Unit
        }

    fun setValue(value: Int, isAnimated: Boolean) {
        val oldValue = currentValue
        // Clamps to the limit, so 12 with a max of 9 shows 9, and the flip animates only when the
        // shown digit changes.
        currentValue = min(value, maxValue)
        animateToCurrent(isAnimated && oldValue != currentValue)
    }

    private fun animateToCurrent(isAnimated: Boolean) {
        post {
            selectFrames { start, end ->
                lottieAnimationView.apply {
                    this.cancelAnimation()
                    // When not animated, start equals end, so only the end marker plays; for
                    // example, 7 animated plays "2" to "3", while unanimated it shows only "3".
                    setMinAndMaxFrame(if (isAnimated) start else end, end, false)
                    playAnimation()
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        gravity = Gravity.CENTER
        // A transition may attach this view again while the animation view still has a parent.
        (lottieAnimationView.parent as? ViewGroup)?.let { it.endViewTransition(lottieAnimationView); it.removeView(lottieAnimationView) }
        // addView throws if the child still has a parent, so the removal above has to come first.
        addView(lottieAnimationView, LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { addRule(CENTER_IN_PARENT) })
        animateToCurrent(false)
    }

    override fun onDetachedFromWindow() {
        // Detaching drops the animation view, and the next attach adds it back.
        this.removeAllViews()
        super.onDetachedFromWindow()
    }

    // Keeps a 2:3 width-to-height ratio within the available space
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        var inflatedW = parentWidth
        // Fits by width first, so 300x600 gives 300x450; if that is too tall, as with 300x400, it
        // fits by height to 266x400.
        var inflatedH = parentWidth * 3 / 2
        if (inflatedH > parentHeight) {
            inflatedW = parentHeight * 2 / 3
            inflatedH = parentHeight
        }
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(inflatedW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(inflatedH, MeasureSpec.EXACTLY)
        )
    }

    fun setMax(max: Int) {
        maxValue = max
        animateToCurrent(false)
    }
}
