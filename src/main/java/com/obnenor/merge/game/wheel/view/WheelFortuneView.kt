/*
 * Lottie view that plays the wheel animation in two phases. initWheel loads the given file and
 * loops the range between the markers named 1 and 2 as an idle blink. startWheelSpinning then
 * plays once from marker 2 to the end of the composition and invokes the callback when it
 * completes. Each phase first removes composition and animator listeners, so callbacks from an
 * earlier spin do not fire.
 */
package com.obnenor.merge.game.wheel.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.animation.onAnimationCompleted

class WheelFortuneView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LottieAnimationView(context, attrs, defStyleAttr) {

    private fun playWheelBlinkAnimation() {
        setMinFrame("1")
        setMaxFrame("2")
        // repeat forever
        repeatCount = -1
        playAnimation()
    }

    private fun removeListeners() {
        removeAllLottieOnCompositionLoadedListener()
        removeAllAnimatorListeners()
    }

    fun initWheel(animationPath: String) {
        removeListeners()
        setAnimation(animationPath)
        playWheelBlinkAnimation()
    }

    @SuppressLint("RestrictedApi")
    fun startWheelSpinning(callback: () -> Unit) {
        removeListeners()
        // Lottie calls this listener at once if the composition is already loaded, and otherwise
        // when loading finishes, so a spin can be requested while the file is still loading.
        addLottieOnCompositionLoadedListener { composition ->
            pauseAnimation()
            // Pausing and resetting progress stops the blink loop before the frame range is
            // changed.
            progress = 0f
            setMinFrame("2")
            setMaxFrame(composition.endFrame.toInt())
            // Playing only once lets the completion callback fire, which the endless blink loop
            // would never do.
            repeatCount = 0
            onAnimationCompleted { callback.invoke() }
            playAnimation()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val supported = true
        if (!supported) {
            setMeasuredDimension(0, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
