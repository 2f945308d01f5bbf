// Stand-in for the HyprMX SDK's HyprMXLog: logs to logcat; debug lines only when logging is enabled.
package com.hyprmx.android.sdk.utility

import android.content.Context
import android.util.Log

object HyprMXLog {
    private const val TAG = "HyprMX"
    private var allLoggingEnabled = false

    fun d(message: String) {
        if (allLoggingEnabled) Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun setAllLoggingEnabled(context: Context, enabled: Boolean) {
        allLoggingEnabled = enabled
    }
}
