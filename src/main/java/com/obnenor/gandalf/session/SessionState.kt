package com.obnenor.gandalf.session

/**
 * Compares to the enum ordinal, so reordering ActivityState changes what these match.
 */
internal fun Int.isStartedState(): Boolean = this == ActivityState.Started.ordinal

internal fun Int.isMayStopState(): Boolean = this == ActivityState.MayStop.ordinal
