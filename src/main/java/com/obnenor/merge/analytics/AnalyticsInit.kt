/*
 * Fetches the AnalyticsTracker from Koin and calls its init.
 */
package com.obnenor.merge.analytics

import android.app.Application
import org.koin.android.ext.android.get

fun Application.initAnalytics() {
    get<AnalyticsTracker>().init()
}
