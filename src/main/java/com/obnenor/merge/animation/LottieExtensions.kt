/*
 * Runs a given action when a Lottie animation view's animation ends, and ignores start and repeat
 * events.
 */
package com.obnenor.merge.animation

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView

fun LottieAnimationView.onAnimationCompleted(action: () -> Unit) {
    // Each call adds another listener, so calling this twice runs both actions at the end.
    addAnimatorListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(p0: Animator?) {}

        override fun onAnimationEnd(p0: Animator?) {
            action()
        }

        // A cancel still reaches the action, because Animator reports an end right after it
        // reports a cancel.
        override fun onAnimationCancel(p0: Animator?) {}

        override fun onAnimationStart(p0: Animator?) {}
    })
}
