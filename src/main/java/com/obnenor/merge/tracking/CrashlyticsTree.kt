/*
 * A Timber tree that sends every message to Crashlytics, whatever its priority, and also records
 * any attached throwable as an exception.
 */
package com.obnenor.merge.tracking

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {

    private fun logException(t: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(t)
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        FirebaseCrashlytics.getInstance().log(message)

        if (t != null) {
            logException(t)
        }
    }
}
