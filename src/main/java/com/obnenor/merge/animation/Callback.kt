package com.obnenor.merge.animation

/**
 * onFailure gets no error detail, so callers only learn the outcome.
 */
interface Callback {
    fun onSuccess()
    fun onFailure()
}
