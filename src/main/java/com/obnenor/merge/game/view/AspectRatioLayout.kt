/*
 * Keeps a RelativeLayout at the width-to-height ratio its subclass reports: it fits the largest
 * box with that ratio into the space offered, then measures the children against that exact box.
 */
package com.obnenor.merge.game.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

abstract class AspectRatioLayout @JvmOverloads constructor(
  context: Context, attrs: AttributeSet?
) : RelativeLayout(context, attrs) {

  /**
   * Both ratios are read on every measure pass and must not be zero, because the measure divides
   * by them.
   */
  protected abstract fun getWidthRatio(): Int

  protected abstract fun getHeightRatio(): Int

  // Fits the largest box with the given ratio into the measured space
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    var width = MeasureSpec.getSize(widthMeasureSpec)
    var height = MeasureSpec.getSize(heightMeasureSpec)
    val widthRatio = getWidthRatio()
    val heightRatio = getHeightRatio()

    val tentativeHeight = width * heightRatio / widthRatio
    // For example, 1400x300 at 35:10 gives a tentative height of 400, which is too tall, so the
    // width becomes 300*35/10 = 1050.
    if (tentativeHeight > height) {
      width = height * widthRatio / heightRatio
    } else {
      height = tentativeHeight
    }
    super.onMeasure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    )
  }
}
