// Stand-in for SafeDK's Logger (SafeDK is injected by a build plugin that this build has not): writes
// the hook's line to the Android log.
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(message: String) {
        Log.d("SafeDK", message)
    }
}
