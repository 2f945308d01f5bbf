/*
 * Keeps this MotionLayout at a 7:1 width to height ratio, the largest such box that fits the given
 * bounds, then lets MotionLayout measure its children inside that exact size.
 */
package com.obnenor.merge.game.view

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.motion.widget.MotionLayout

class StackContainer : MotionLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)

        var width: Int
        var height: Int

        width = wSize
        height = heightRatio * wSize / widthRatio


        // With wSize 700 and hSize 80 the first guess is 700x100; 100 exceeds 80, so the box
        // becomes 560x80. Integer division truncates, so 705 wide still gives 100 tall.
        if (height > hSize) {
            width = widthRatio * hSize / heightRatio
            height = hSize
        }

        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    private val widthRatio: Int get() = 7
    private val heightRatio: Int get() = 1
}
