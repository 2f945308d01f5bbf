/*
 * Shows three marks from an inflated layout in a frame kept at a 30:13 box. Each update is posted,
 * so it runs on the UI thread after the marks exist. Attaching to the window resets the display to
 * zero.
 */
package com.obnenor.merge.game.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import com.obnenor.merge.game.R

class CounterView(context: Context) : FrameLayout(context) {

  init {
    inflateLayout()
  }

  private fun inflateLayout() {
    inflate(context, R.layout.counter_view, this)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Each attach starts from the zero state, which lights one mark, whatever count was shown
    // before.
    setCounter(0)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    var width = MeasureSpec.getSize(widthMeasureSpec)
    var height = MeasureSpec.getSize(heightMeasureSpec)
    val heightRatio = 13
    val widthRatio = 30

    val tentativeHeight = width * heightRatio / widthRatio
    if (tentativeHeight > height) {
      width = height * widthRatio / heightRatio
    } else {
      height = tentativeHeight
    }

    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    )
  }

  // Dims all marks, then lights them from the last one backwards
  fun setCounter(counter: Int) {
    post {
      val q1 = findViewById<ImageView>(R.id.qMark1)
      q1.alpha = 0.3f
      val q2 = findViewById<ImageView>(R.id.qMark2)
      q2.alpha = 0.3f
      val q3 = findViewById<ImageView>(R.id.qMark3)
      q3.alpha = 0.3f

      // Counts below zero or above one take the else branch and light all three marks.
      when (counter) {
        0 -> {
          q3.alpha = 1.0f
        }
        1 -> {
          q2.alpha = 1.0f
          q3.alpha = 1.0f
        }
        else -> {
          q1.alpha = 1.0f
          q2.alpha = 1.0f
          q3.alpha = 1.0f
        }
      }
    }
  }
}
