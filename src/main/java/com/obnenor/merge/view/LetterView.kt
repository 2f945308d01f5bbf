/*
 * Inflates its layout into itself at construction, then reads two optional XML attributes and
 * passes them through setScore and setThumbAngle, so values from XML and later calls take the same
 * path. The score and thumbAngle fields keep the last values set. Each setter looks up its child
 * view on every call and updates that view's text or rotation.
 */
package com.obnenor.merge.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.obnenor.merge.game.R
import com.obnenor.merge.animation.format

class LetterView(context: Context, private val attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var score = 0

    private var thumbAngle = 5.7f

    init {
        // Runs after score and thumbAngle are initialised, so their defaults are already set when
        // readAttributes uses them as fallbacks.
        inflateLayout()
    }

    private fun inflateLayout() {
        View.inflate(context, R.layout._merge_letter_view, this)

        // Must follow the inflate, because both setters call findViewById on the inflated
        // children.
        readAttributes()
    }

    // styleable index 0 holds the score, index 1 the thumb angle
    private fun readAttributes() {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.attrGroupC, 0, 0)
        try {
            // An absent attribute skips its setter entirely, so the field keeps its default and
            // the child view keeps what the layout gave it.
            if (typedArray.hasValue(0)) {
                setScore(typedArray.getInteger(0, score))
            }
            if (typedArray.hasValue(1)) {
                setThumbAngle(
                    typedArray.getFloat(
                        1,
                        thumbAngle
                    )
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // In finally so the TypedArray is recycled even when a read throws.
            typedArray.recycle()
        }
    }

    fun setScore(score: Int) {
        this.score = score
        val view = findViewById<AppCompatTextView>(R.id.W1)
        view.text = this.score.format()
    }

    fun setThumbAngle(angle: Float) {
        thumbAngle = angle
        val layout = findViewById<RelativeLayout>(R.id.s1)
        // Rotation is in degrees around the view's pivot; for example, an angle of 5.7 tilts s1 by
        // 5.7 degrees.
        layout.rotation = thumbAngle
    }

    // all WidthParam/HeightParam is MATCH/MATCH (of parents)
    // but we need params, that WRAP_CONTENT such parents
    override fun generateDefaultLayoutParams(): LayoutParams {
        // FrameLayout's default would be MATCH_PARENT both ways; this makes children added without
        // params wrap their content.
        return LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }
}
