package com.obnenor.merge.animation

import android.annotation.SuppressLint
import com.obnenor.core.session.SessionTracker
import h.a.k0.g

@SuppressLint("CheckResult")
fun SessionTracker.observeSessionStart(action: () -> Unit) {
    // Without distinctUntilChanged, every true emission runs the action again.
    observeForeground()
        .filter { it }
        .g { action() }
}
