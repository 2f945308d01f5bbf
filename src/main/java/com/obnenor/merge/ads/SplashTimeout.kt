/*
 * Derives millisecond values from splash settings and from seconds, rounding Doubles to the
 * nearest Long.
 */
package com.obnenor.merge.ads

import com.obnenor.gandalf.model.internal.LoaderSplash
import com.obnenor.gandalf.model.internal.NoSplash
import com.obnenor.gandalf.model.internal.PopupSplash
import com.obnenor.gandalf.model.internal.Splashscreen
import kotlin.math.roundToLong

/**
 * Loader splashes use maxTime, the other two types timeout; the value is only rounded, not scaled.
 */
fun Splashscreen.requestTimeoutMillis(): Long = when (this) {
    is LoaderSplash -> maxTime
    is PopupSplash -> timeout
    is NoSplash -> timeout
}.roundToLong()

/**
 * Example: 2.5 gives 2500, and 0.0004 gives 0.
 */
fun Double.secondsToMillis(): Long = (this * 1000).roundToLong()
