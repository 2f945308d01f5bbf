/*
 * Draws one segment of a horizontal level track: a background line, an active fill line for the
 * given progress and a dot at the centre. The bar type picks which part of the width the segment
 * covers, and the dot lights once the fill reaches the centre.
 */
package com.obnenor.merge.game.progress.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.obnenor.merge.game.R
import kotlin.math.min

class LevelProgressBar : View {

    private var progress = 0f
    private var indicatorSize = 30f
    private var strokeWidth = 20f
    private var inactiveColor = Color.BLACK
    private var activeColor = Color.WHITE
    private var barType = BarType.INTERMEDIATE

    /**
     * The paints are lazy, so they first read colour and stroke width inside onDraw, after the
     * constructor has applied the XML attributes.
     */
    private val backgroundPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.style = Paint.Style.FILL_AND_STROKE
            it.color = inactiveColor
            it.strokeWidth = strokeWidth
        }
    }
    private val progressPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.style = Paint.Style.FILL_AND_STROKE
            it.color = activeColor
            it.strokeWidth = strokeWidth
            it.strokeCap = Paint.Cap.ROUND
        }
    }
    private val indicatorPaint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }

    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0)

    constructor(context: Context, attr: AttributeSet?, defStyle: Int)
            : super(context, attr, defStyle) {
        if (attr != null) {
            readAttributes(attr)
        }
    }

    /**
     * Reads styleable indices 0 to 3 into the colours and sizes, keeping the defaults for any that
     * are absent; the typed array is recycled even if a read fails.
     */
    private fun readAttributes(attr: AttributeSet) {
        val typedArray = context.theme.obtainStyledAttributes(attr, R.styleable.LevelProgressBar, 0, 0)
        try {
            indicatorSize = typedArray.getDimension(2,
                indicatorSize)
            strokeWidth =
                typedArray.getDimension(1, strokeWidth)
            inactiveColor =
                typedArray.getInteger(0, inactiveColor)
            activeColor = typedArray.getInteger(3, activeColor)
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * The value is a percentage, where 100 fills the segment's full length.
     */
    fun setProgress(value: Float) {
        progress = value
        postInvalidate()
    }

    fun setProgressBarType(value: BarType) {
        barType = value
        postInvalidate()
    }

    private val barWidth: Int
        get() = when (barType) {
            BarType.INTERMEDIATE -> width
            else -> width / 2
        }

    /**
     * START runs from the middle to the right edge, END from the left edge to the middle, and
     * INTERMEDIATE across the whole width. For example, with a width of 200, type START and
     * progress 50, the fill goes from 100 to 100 + 100 × 50 / 100 = 150.
     */
    private val startPosition: Float
        get() = when (barType) {
            BarType.START -> width / 2f
            else -> 0f
        }

    private val endPosition: Float
        get() = when (barType) {
            BarType.END -> width / 2f
            else -> width.toFloat()
        }

    @ColorInt
    private fun getIndicatorColor(): Int {
        val isActive = when (barType) {
            BarType.START -> progress >= 0
            BarType.INTERMEDIATE -> progress >= 50
            BarType.END -> progress >= 100
        }
        return if (isActive) activeColor else inactiveColor
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawLine(startPosition, height / 2f, endPosition, height / 2f, backgroundPaint)
        if (progress > 0) {
            canvas?.drawLine(
                startPosition,
                height / 2f,
                startPosition + barWidth * progress / 100f,
                height / 2f,
                progressPaint
            )
        }
        indicatorPaint.color = getIndicatorColor()
        canvas?.drawCircle(width / 2f, height / 2f, indicatorSize / 2, indicatorPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken as given. An AT_MOST height is capped at the dot size, so an
        // indicatorSize of 30 with a limit of 100 gives 30, and an unspecified height becomes the
        // dot size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        @Suppress("LocalVariableName")
        val _widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec)
        var _heightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec)
        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.AT_MOST -> _heightMeasureSpec = min(indicatorSize.toInt(),
                _heightMeasureSpec)
            // an exact height is kept as given
            MeasureSpec.EXACTLY -> Unit
            else -> _heightMeasureSpec = indicatorSize.toInt()
        }
        setMeasuredDimension(_widthMeasureSpec, _heightMeasureSpec)
    }

    enum class BarType {
        START,
        INTERMEDIATE,
        END
    }
}
