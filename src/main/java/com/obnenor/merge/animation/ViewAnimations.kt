/*
 * Animates views with ObjectAnimator, AnimatorSet and spring physics, and adds click throttling,
 * bitmap snapshots and window position. Most helpers set the pivot from a gravity and animate one
 * property from its current value. They report through a Callback whose onStarted maps to animator
 * start and onFinished to both end and cancel; the lambda overloads only wrap their lambdas into
 * that Callback. Compound effects chain steps inside onFinished: jelly squashes then springs back,
 * jellyBothAxis grows then springs, dropDown moves then springs, blink closes and reopens, and
 * collapse shrinks then removes the view.
 */
package com.obnenor.merge.animation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.os.Handler
import android.util.Property
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import com.jakewharton.rxbinding.view.RxView
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import java.util.concurrent.TimeUnit
import kotlin.math.abs

// Places the pivot on the edge named by the gravity, the center otherwise.
fun View.applyAnimationGravity(gravity: Int) {
    // Pivots come from the current size, so before layout they are all 0.
    pivotX = when (gravity) {
        // Only exact values match, so a combined gravity such as TOP joined with START falls
        // through to the centre on both axes.
        Gravity.LEFT, Gravity.START -> 0f
        // Example: a view 201 px wide gives 201 here and 100 in the centre case, because integer
        // division runs before the float conversion.
        Gravity.RIGHT, Gravity.END -> width.toFloat()
        else -> (width / 2).toFloat()
    }

    pivotY = when (gravity) {
        Gravity.TOP -> 0f
        Gravity.BOTTOM -> height.toFloat()
        else -> (height / 2).toFloat()
    }
}

fun View.fadeIn(
    duration: Long = 280L,
    callback: Callback? = null,
    alpha: Float = 1f
) {
    // With a single value, the animation starts from the view's current alpha.
    val fadeInAnimation = ObjectAnimator.ofFloat(this, View.ALPHA, alpha)
    // Duration and alpha default to 280 ms and fully opaque; a target alpha of 0.5 fades only to
    // half transparency.
    fadeInAnimation.duration = duration
    // Accelerate-decelerate starts and ends slowly, the same curve the move and scale helpers here
    // use.
    fadeInAnimation.interpolator = AccelerateDecelerateInterpolator()
    callback?.let {
        fadeInAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) { it.onFinished() }
            override fun onAnimationCancel(animation: Animator) { it.onFinished() }
            // onStarted runs when the animation starts, and onFinished runs on end and on cancel.
            // Android reports end after a cancel, so a cancelled fade reaches onFinished twice.
            override fun onAnimationStart(animation: Animator) { it.onStarted() }
        })
    }

    fadeInAnimation.start()
}

fun View.fadeIn(
    duration: Long,
    alpha: Float,
    onStart: () -> Unit,
    onFinish: () -> Unit
) {
    fadeIn(duration, object : Callback {
        override fun onStarted() = onStart()
        override fun onFinished() = onFinish()
    }, alpha)
}

fun View.fadeOut(
    duration: Long = 280L,
    callback: Callback? = null
) {
    // The view ends at alpha 0 but keeps its place in the layout and still receives touches, so
    // hide or remove it separately.
    val fadeOutAnimation = ObjectAnimator.ofFloat(this, View.ALPHA, 0f)
    fadeOutAnimation.duration = duration
    fadeOutAnimation.interpolator = AccelerateDecelerateInterpolator()
    callback?.let {
        fadeOutAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) { it.onFinished() }
            override fun onAnimationCancel(animation: Animator) { it.onFinished() }
            override fun onAnimationStart(animation: Animator) { it.onStarted() }
        })
    }

    fadeOutAnimation.start()
}

fun View.fadeOut(duration: Long, delay: Long, onStart: () -> Unit, onFinish: () -> Unit) {
    // Handler() binds to the calling thread's looper, so this must be called on a looper thread.
    // onStart fires only after the delay, when the fade begins.
    val handler = Handler()

    // The Runnable is not kept, so a pending fade can't be cancelled from here.
    handler.postDelayed(object : Runnable {
        override fun run() {
            fadeOut(duration, object : Callback {
                override fun onStarted() = onStart()
                override fun onFinished() = onFinish()
            })
        }
    }, delay)
}

fun View.growsTo(
    size: Float,
    duration: Long = 100L,
    gravity: Int = Gravity.CENTER,
    callback: Callback? = null
) {
    // The pivot is set before the scale starts, so BOTTOM makes the view grow upward from its
    // bottom edge.
    applyAnimationGravity(gravity)
    val animation = AnimatorSet()
    // Starting from the current scale lets a second call continue from wherever a previous one
    // left off.
    val xAnimation = ObjectAnimator.ofFloat(this, "scaleX", scaleX, size).also {
        it.duration = duration
    }
    val yAnimation = ObjectAnimator.ofFloat(this, "scaleY", scaleY, size).also {
        it.duration = duration
    }
    // Both axes run in parallel with the same duration, so the set ends once both have reached
    // size.
    animation.playTogether(xAnimation, yAnimation)

    // Unlike the other helpers, this listener is added even with no callback; the safe calls then
    // make it do nothing.
    animation.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) { callback?.onFinished() }
        override fun onAnimationCancel(animation: Animator) { callback?.onFinished() }
        override fun onAnimationStart(animation: Animator) { callback?.onStarted() }
    })

    animation.start()
}

fun View.growsTo(
    size: Float,
    duration: Long = 100L,
    gravity: Int = Gravity.CENTER,
    onStart: () -> Unit,
    onFinish: () -> Unit
) {
    growsTo(size, duration, gravity, object : Callback {
        override fun onStarted() = onStart()
        override fun onFinished() = onFinish()
    })
}

fun View.jelly(
    size: Float,
    gravity: Int,
    callback: Callback?
) {
    applyAnimationGravity(gravity)
    // onStarted runs at once, before any scaling starts, and only when a callback is given.
    // Without a callback no end listener is attached.
    val endListener = callback?.let {
        it.onStarted()
        object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: DynamicAnimation<out DynamicAnimation<*>>?,
                canceled: Boolean,
                value: Float,
                velocity: Float
            ) { it.onFinished() }
        }
    }
    // Example: size 0.8 squashes the height to 80 % in 80 ms, then the spring overshoots past 1
    // before settling there.
    scaleTo(View.SCALE_Y, size, 80L, gravity, object : Callback {
        override fun onStarted() {}
        // The Y axis squashes to size over 80 ms and then springs back to 1. The caller hears
        // onFinished when the spring ends.
        override fun onFinished() { straightenUp(gravity, endListener) }
    })
}

fun View.straightenUp(gravity: Int, listener: DynamicAnimation.OnAnimationEndListener?) {
    applyAnimationGravity(gravity)
    // Only SCALE_Y springs, so any scaleX left by an earlier call stays as it is.
    val anim = SpringAnimation(this, DynamicAnimation.SCALE_Y)
    val spring = SpringForce().also {
        // Medium bouncy damping lets scaleY overshoot 1 and swing back a few times; stiffness 600
        // sets how quickly it returns.
        it.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
        it.stiffness = 600f
    }
    anim.spring = spring
    listener?.let {
        // Each call builds a new SpringAnimation, so a listener hears only the end of the spring
        // it was added to.
        anim.addEndListener(listener)
    }
    // A new spring starts from the current scaleY on each call and always settles at 1.
    anim.animateToFinalPosition(1f)
}

fun View.jellyBothAxis(
    size: Float = 1.3f,
    gravity: Int = Gravity.CENTER
) {
    // Naming onFinish selects the overload that takes lambdas; a bare jellyBothAxis(size, gravity)
    // would resolve to this same function and recurse.
    jellyBothAxis(size, gravity, onFinish = {})
}

fun View.jellyBothAxis(
    size: Float = 1.3f,
    gravity: Int = Gravity.CENTER,
    onGrow: () -> Unit = {},
    onFinish: () -> Unit = {}
) {
    applyAnimationGravity(gravity)

    // Only the X spring carries onFinish, so completion follows the X axis. Both springs pull
    // scale back to 1 from the size reached by growsTo.
    val xAnimation = createSpringAnimation(
        this, DynamicAnimation.SCALE_X, 1f, 500f, 0.3f
    ).also { it.addEndListener(object : DynamicAnimation.OnAnimationEndListener {
        override fun onAnimationEnd(
            animation: DynamicAnimation<out DynamicAnimation<*>>?,
            canceled: Boolean,
            value: Float,
            velocity: Float
        ) { onFinish() }
    }) }

    // Stiffness 500 with damping 0.3 is looser and bouncier than straightenUp's spring, so both
    // axes wobble longer around 1.
    val yAnimation = createSpringAnimation(
        this, DynamicAnimation.SCALE_Y,  1f, 500f, 0.3f
    )

    // growsTo re-applies a centre pivot, so the springs scale about the centre whatever gravity
    // was passed.
    growsTo(size, 80, Gravity.CENTER, object : Callback {
        override fun onStarted() {}
        override fun onFinished() {
            // Example: with the default size 1.3 the view reaches 130 % in 80 ms, onGrow runs, and
            // then both springs pull it back to 100 %.
            onGrow()
            // The springs were built before the grow but start only here, after it ends or is
            // cancelled.
            xAnimation.start()
            yAnimation.start()
        }
    })
}

fun View.blink() {
    applyAnimationGravity(Gravity.CENTER)
    // Example: the height closes to 0 in 100 ms and reopens to 1 in 60 ms, a quick blink about the
    // centre.
    scaleTo(View.SCALE_Y, 0f, 100, Gravity.CENTER, object : Callback {
        override fun onStarted() {}
        // Restoring to 1 also runs after a cancelled collapse, because onFinished covers cancel
        // too.
        override fun onFinished() { scaleTo(View.SCALE_Y, 1f, 60, Gravity.CENTER) }
    })
}

fun createSpringAnimation(
    view: View,
    property: DynamicAnimation.ViewProperty,
    finalPosition: Float,
    stiffness: Float,
    dampingRatio: Float
): SpringAnimation {
    val animation = SpringAnimation(view, property)
    // The spring is configured here but not started; callers start it.
    val spring = SpringForce(finalPosition)
    // Stiffness sets how fast the spring pulls toward finalPosition, and dampingRatio how much it
    // bounces; below 1 it overshoots.
    spring.stiffness = stiffness
    spring.dampingRatio = dampingRatio
    animation.spring = spring
    return animation
}

fun View.dropDown(dy: Float, duration: Long = 300L, callback: Callback? = null) {
    // A view with no parent, or one whose parent is not a ViewGroup, is left untouched and no
    // callback runs.
    val parent = parent as? ViewGroup ?: return
    // Scales the duration by the share of the parent's height to travel.
    val period = (abs(dy - this.translationY) / parent.height * duration).toLong()
    // dy is the final translationY, not an offset added to the current one.
    moveY(dy, period, Gravity.BOTTOM, object : Callback {
        override fun onStarted() { callback?.onStarted() }
        override fun onFinished() {
            // The caller's onFinished waits for this spring to settle, not for the move to end.
            straightenUp(
                Gravity.BOTTOM,
                object : DynamicAnimation.OnAnimationEndListener {
                    override fun onAnimationEnd(
                        animation: DynamicAnimation<out DynamicAnimation<*>>?,
                        canceled: Boolean,
                        value: Float,
                        velocity: Float
                    ) { callback?.onFinished() }
                }
            )
        }
    })
}

fun View.moveTo(dest: Point, duration: Long, gravity: Int, onStart: () -> Unit, onFinish: () -> Unit) {
    // Both axes run at once with the same duration. onStart comes from the X animation and
    // onFinish from the Y animation.
    moveX(dest.x.toFloat(), duration, gravity, { onStart() }, {})
    // dest.x and dest.y become translation values, offsets from the layout position rather than
    // window coordinates such as absolutePosition.
    moveY(dest.y.toFloat(), duration, gravity, {}, { onFinish() })
}

fun View.moveX(
    dx: Float, duration: Long = 100L, gravity: Int = Gravity.CENTER, callback: Callback? = null
) {
    applyAnimationGravity(gravity)

    // Only the end value is given, so the move starts from wherever translationX is now.
    val animation = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, dx)
    animation.duration = duration
    animation.interpolator = AccelerateDecelerateInterpolator()
    callback?.let {
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) { it.onFinished() }
            override fun onAnimationEnd(animation: Animator?) { it.onFinished() }
            override fun onAnimationStart(animation: Animator?) { it.onStarted() }
        })
    }

    animation.start()
}

fun View.moveX(
    dx: Float, duration: Long, gravity: Int,
    onStart: () -> Unit,
    onFinish: () -> Unit
) {
    moveX(dx, duration, gravity, object : Callback {
        override fun onStarted() = onStart()
        override fun onFinished() = onFinish()
    })
}

fun View.moveY(dy: Float, duration: Long = 100L, gravity: Int = Gravity.CENTER, callback: Callback? = null) {
    applyAnimationGravity(gravity)

    val animation = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, dy)
    animation.duration = duration
    animation.interpolator = AccelerateDecelerateInterpolator()
    callback?.let {
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) { it.onFinished() }
            override fun onAnimationEnd(animation: Animator?) { it.onFinished() }
            override fun onAnimationStart(animation: Animator?) { it.onStarted() }
        })
    }
    animation.start()
}

fun View.moveY(
    dy: Float, duration: Long, gravity: Int,
    onStart: () -> Unit,
    onFinish: () -> Unit
) {
    moveY(dy, duration, gravity, object : Callback {
        override fun onStarted() = onStart()
        override fun onFinished() = onFinish()
    })
}

fun View.removeFromParent() {
    // A view with no parent returns here, and a parent that is not a ViewGroup is ignored.
    val parent = parent ?: return
    (parent as? ViewGroup)?.let {
        // Removal is posted to a later loop pass, so it never runs inside the animation listener
        // that triggered it.
        it.post {
            it.removeView(this)
        }
    }
}

fun View.scaleTo(
    axis: Property<View, Float>,
    destValue: Float,
    duration: Long = 100L,
    gravity: Int = Gravity.CENTER,
    callback: Callback? = null) {
    applyAnimationGravity(gravity)

    // axis can be any float View property, such as View.SCALE_X or View.ALPHA, and the animation
    // starts from its current value.
    val animation = ObjectAnimator.ofFloat(this, axis, destValue)
    animation.duration = duration
    animation.interpolator = AccelerateDecelerateInterpolator()
    callback?.let {
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) = it.onFinished()
            override fun onAnimationEnd(animation: Animator?) = it.onFinished()
            override fun onAnimationStart(animation: Animator?) = it.onStarted()
        })
    }
    animation.start()
}

fun View.collapse(gravity: Int = Gravity.CENTER, duration: Long = 80L, callback: Callback? = null) {
    // Only the height goes to 0, so the width is kept while the view shrinks toward the gravity
    // edge.
    scaleTo(View.SCALE_Y, 0f, duration, gravity, object : Callback {
        override fun onStarted() { callback?.onStarted() }
        override fun onFinished() {
            // The callback runs while the view is still attached, because the removal is only
            // posted.
            callback?.onFinished()
            // This runs after both end and cancel, so a cancelled collapse still removes the view.
            removeFromParent()
        }
    })
}

fun View.setThrottledClickListener(timeout: Long, action: () -> Unit) {
    // RxView.clicks installs the view's click listener, replacing any set before. The Subscription
    // is not kept, so throttling lasts until that listener is replaced. Example: with timeout 500,
    // taps at 0, 200 and 600 ms run the action at 0 and 600.
    RxView.clicks(this)
        // the main thread's clock: RxJava 1's default computation scheduler can't start off a device
        .throttleFirst(timeout, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
        .subscribe(object : Action1<Void> {
            override fun call(inp: Void?) {
                action()
            }})
}

fun View.snapshot(): Bitmap {
    // createBitmap throws when width or height is 0, which happens before layout.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    background?.draw(canvas)
    // draw paints in the view's own coordinates, so translation and scale set on the view do not
    // appear in the snapshot.
    draw(canvas)
    return bitmap
}

val View.absolutePosition: Point get() {
    // Index 0 receives x and index 1 receives y.
    val location = IntArray(2)
    // Coordinates are relative to the window, not the screen.
    getLocationInWindow(location)
    return Point(location[0], location[1])
}
