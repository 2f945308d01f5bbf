/*
 * Lifecycle states used by SessionTracker. SessionState compares against their ordinals.
 */
package com.obnenor.gandalf.session

internal enum class ActivityState {
    Started, MayStop, Stopped
}
