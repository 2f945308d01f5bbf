package com.obnenor.gandalf.session

/**
 * Compares to the enum ordinal, so reordering ActivityState changes what these match.
 */
internal val Int.isStartedState: Boolean
    get() = this == ActivityState.Started.ordinal

internal val Int.isMayStopState: Boolean
    get() = this == ActivityState.MayStop.ordinal
