// Stand-in for SafeDK's DexBridge (SafeDK is injected by a build plugin that this build has not): the
// start hook only notes that the application started.
package com.safedk.android.internal

import android.app.Application
import android.util.Log

object DexBridge {
    @JvmStatic
    fun appClassOnCreateBefore(application: Application) {
        Log.d("SafeDK", "application ${application.packageName} starting")
    }
}
