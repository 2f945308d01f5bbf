/*
 * Draws a square badge whose background follows a FlareType, with a centered eye image that is
 * shown and shaken only for FLARE. setType swaps the background and the eye's visibility, then
 * posts the animation start so that the width used for the amplitude is laid out. Attaching posts
 * the start again and detaching cancels it. Each start first cancels any running set, so at most
 * one plays.
 */
package com.obnenor.merge.game.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.obnenor.merge.game.R

class EyeFlareView @JvmOverloads constructor(
  context: Context
) : RelativeLayout(context) {

  private var flareType = FlareType.NORMAL

  /**
   * Held so that later starts and detaching can cancel the looping set; it is null when nothing
   * runs.
   */
  private var flareAnimator: AnimatorSet? = null

  /**
   * Created in init, so it exists before onSizeChanged or setType touch it.
   */
  private lateinit var eyeImage: ImageView

  init {
    createEyeImage()
  }

  // Keeps the view square
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    var width = MeasureSpec.getSize(widthMeasureSpec)
    var height = MeasureSpec.getSize(heightMeasureSpec)
    val heightRatio = 1
    val widthRatio = 1

    val tentativeHeight = width * heightRatio / widthRatio
    if (tentativeHeight > height) {
      width = height * heightRatio / widthRatio
    } else {
      height = tentativeHeight
    }

    super.onMeasure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    )
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    if (w > 0) {
      // The eye takes half the view's width, so a 200 px view gives a 100 px image, while its
      // height follows the drawable.
      eyeImage.layoutParams.width = w / 2
      eyeImage.layoutParams.height = LayoutParams.WRAP_CONTENT
    }
    super.onSizeChanged(w, h, oldw, oldh)
  }

  fun setType(type: FlareType) {
    flareType = type

    when (flareType) {
      FlareType.NORMAL -> {
        setBackgroundResource(R.drawable.eye_flare_normal)
        eyeImage.visibility = View.GONE
      }

      FlareType.FLARE -> {
        setBackgroundResource(R.drawable.eye_flare_flare)
        eyeImage.visibility = View.VISIBLE
      }

      else -> {
        setBackgroundResource(R.drawable.eye_flare_yellow)
        eyeImage.visibility = View.GONE
      }
    }

    post { startFlareAnimation() }
  }

  override fun generateDefaultLayoutParams() = LayoutParams(
    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

  private fun createEyeImage() {
    eyeImage = ImageView(context)
    eyeImage.scaleType = ImageView.ScaleType.FIT_CENTER
    val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    // RelativeLayout reads -1 as true for this verb rule.
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
    eyeImage.setImageResource(R.drawable.eye_flare_eye)
    eyeImage.visibility = View.GONE
    eyeImage.layoutParams = layoutParams
    addView(eyeImage, layoutParams)
  }

  private fun cancelFlareAnimation() {
    flareAnimator?.cancel()
    flareAnimator = null
  }

  // Shakes the eye image in an endless loop while the flare type is shown
  private fun startFlareAnimation() {
    cancelFlareAnimation()

    if (flareType != FlareType.FLARE) {
      return
    }

    // Three percent of the width: 300 px gives a 9 px swing each way. A zero width would give no
    // visible shake.
    val amplitude = width * 0.03f
    val eyeShakeXAnimator = ObjectAnimator.ofFloat(
      eyeImage, TRANSLATION_X, 0f, amplitude, 0f, -amplitude, 0f)
    val eyeShakeYAnimator = ObjectAnimator.ofFloat(
      eyeImage, TRANSLATION_Y, 0f, -amplitude, 0f, amplitude, 0f)
    // -1 repeats each animator without end, so the set runs until it is cancelled.
    eyeShakeXAnimator.repeatCount = -1
    eyeShakeYAnimator.repeatCount = -1

    val animatorSet = AnimatorSet()
    animatorSet
      .play(eyeShakeXAnimator)
      .with(eyeShakeYAnimator)

    // The set's duration applies to both children, so one X and Y cycle takes 180 ms.
    animatorSet.duration = 180
    animatorSet.interpolator = LinearInterpolator()
    animatorSet.start()
    flareAnimator = animatorSet
  }

  // The endless shake stops while the view is off the window and starts again when it returns.
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    post { startFlareAnimation() }
  }

  override fun onDetachedFromWindow() {
    eyeImage.clearAnimation()
    cancelFlareAnimation()
    super.onDetachedFromWindow()
  }

  enum class FlareType {
    NORMAL,
    FLARE,
    YELLOW
  }
}
