/*
 * Only plain IMPRESSION events report that child campaigns should be tracked.
 */
package com.obnenor.gandalf.cache

internal fun AnalyticsTracker.AdEventType.shouldTrackChildCampaigns(): Boolean {
    return when (this) {
        AnalyticsTracker.AdEventType.IMPRESSION -> true
        else -> false
    }
}
