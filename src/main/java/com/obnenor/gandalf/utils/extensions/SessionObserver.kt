/*
 * Runs the given action every time the tracker's stateStream emits true; false values are dropped
 * by the filter.
 */
package com.obnenor.gandalf.utils.extensions

import android.annotation.SuppressLint
import com.obnenor.gandalf.session.SessionTracker

@SuppressLint("CheckResult")
internal inline fun SessionTracker.runOnSessionStart(crossinline action : () -> Unit) {
    stateStream
        .filter { it }
        .subscribe {
            action()
        }
}
