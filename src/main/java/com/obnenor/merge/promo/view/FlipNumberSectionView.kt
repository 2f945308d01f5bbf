/*
 * Shows a two-digit number as a pair of FlipNumberView digits, tens then units, placed side by
 * side with equal weight. setValue clamps the number to the current Mode's range and updates both
 * digits in a posted message, animating by default. setMode caps the tens digit. The view keeps
 * itself in a 4:3 width-to-height box.
 */
package com.obnenor.merge.promo.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.min

class FlipNumberSectionView : LinearLayout {

    /**
     * max is the largest value setValue keeps while that mode is set.
     */
    enum class Mode(val max: Int) {
        DAYS(99),
        HOURS(23),
        MIN_SEC(59)
    }

    private var value: Int = 0
    private var mode: Mode = FlipNumberSectionView.Mode.DAYS

    private val numMajor by lazy { FlipNumberView(context) }
    private val numMinor by lazy { FlipNumberView(context) }

    init {
        initLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Splits a value into tens and units, e.g. 47 gives 4 and 7; because every Mode max is at most
     * 99, the tens part from a clamped value stays a single digit.
     */
    private inline fun Int.digits(block: (Int, Int) -> Unit) {
        this.apply {
            val tens = this / 10
            val ones = this % 10
            block(tens, ones)
        }
    }

    private fun initLayout() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        value.digits { d, u ->
            numMajor.setValue(d, false)
            addView(numMajor, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.weight = 1f })

            numMinor.setValue(u, false)
            addView(numMinor, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.weight = 1f })
        }
        refreshDigits(false)
    }

    private fun refreshDigits(withAnimation: Boolean) {
        // Posted, so the digits change on a later main-thread pass and read value only then;
        // several quick setValue calls therefore show just the last value.
        post {
            value.digits { d, u ->
                numMajor.setValue(d, withAnimation)
                numMinor.setValue(u, withAnimation)
            }
        }
    }

    fun setValue(newValue: Int, withAnimation: Boolean = true) {
        // Clamped to 0..mode.max, e.g. 75 in HOURS mode becomes 23 and -3 becomes 0.
        value = min(mode.max, max(newValue, 0))
        refreshDigits(withAnimation)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Fits the largest 4:3 box into the given sizes, e.g. 400x200 becomes 266x200 because
        // integer division drops the fraction.
        if (width * 3 / 4 > height) {
            width = height * 4 / 3
        } else {
            height = width * 3 / 4
        }

        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }

    fun setMode(newMode: Mode) {
        mode = newMode
        // Only the tens digit gets the mode's limit, e.g. MIN_SEC 59 caps the tens at 5; the units
        // run to 9 in every mode, so HOURS 23 still shows 19.
        mode.max.digits { d, _ ->
            numMajor.setMax(d)
            numMinor.setMax(9)
            refreshDigits(false)
        }
    }
}
