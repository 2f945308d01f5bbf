/*
 * Runs an action each time the foreground stream emits true. The Disposable is dropped, so the
 * subscription can't be cancelled from here.
 */
package com.obnenor.merge.animation

import android.annotation.SuppressLint
import com.obnenor.core.session.SessionTracker
import io.reactivex.rxkotlin.subscribeBy

@SuppressLint("CheckResult")
fun SessionTracker.observeSessionStart(action: () -> Unit) {
    // Without distinctUntilChanged, every true emission runs the action again.
    observeForeground()
        .filter { it }
        .subscribeBy { action() }
}
