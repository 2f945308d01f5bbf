package com.obnenor.merge.animation

/**
 * onStarted runs when an animation starts, onFinished when it ends or is cancelled.
 */
interface Callback {
    fun onFinished()
    fun onStarted()
}
