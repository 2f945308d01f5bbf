/*
 * Runs a block on the main thread, inline if already there, otherwise posted to run later.
 */
package com.obnenor.billing.util

import android.os.Handler
import android.os.Looper

internal fun runOnMainThread(block: () -> Unit) {
    val mainLooper = Looper.getMainLooper()
    if (Looper.myLooper() === mainLooper) {
        block()
    }
    else {
        Handler(mainLooper).post(block)
    }
}
