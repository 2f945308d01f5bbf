/*
 * Gets the Koin-provided ActivityTracker and registers it for this app's activity callbacks.
 */
package com.obnenor.merge.tracking

import android.app.Application
import org.koin.android.ext.android.getKoin

fun Application.initActivityTracker() {
    getKoin().get<ActivityTracker>().register(this)
}
