// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served): a row of `count` dots,
// the one at `selection` drawn filled.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The attrs go only to View here, so the library's piv_ XML attributes such as count, radius and
 * colours are never read.
 */
class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val radius = 4f * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var count: Int = 3
        set(value) { field = value; selection = selection.coerceIn(0, maxOf(0, value - 1)); requestLayout(); invalidate() }

    var selection: Int = 0
        set(value) { field = value.coerceIn(0, maxOf(0, count - 1)); invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = (count * 4 * radius).toInt() + paddingLeft + paddingRight
        val h = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val start = (width - count * 4 * radius) / 2 + 2 * radius
        for (i in 0 until count) {
            paint.color = if (i == selection) Color.WHITE else Color.GRAY
            canvas.drawCircle(start + i * 4 * radius, height / 2f, radius, paint)
        }
    }
}
