/*
 * Sends debug and error messages to Android Log under a single tag, with one switch that turns all
 * of them off.
 */
package com.obnenor.gandalf.utils

import android.util.Log

object Logger {

    private const val DEBUG_TAG = "[Gandalf]"
    /**
     * Starts enabled; while disabled, debug and error messages are dropped, not buffered.
     */
    private var enabled = true

    fun setEnabled(shouldLog: Boolean) {
        enabled = shouldLog
    }

    fun debug(message: String) {
        if (!enabled) return
        Log.d(DEBUG_TAG,message)
    }

    fun error(message: String,error: Throwable? = null) {
        if (!enabled) return
        // The form with a throwable also writes its stack trace to the log.
        when(error) {
            null -> Log.e(DEBUG_TAG,message)
            else -> Log.e(DEBUG_TAG,message,error)
        }
    }
}
