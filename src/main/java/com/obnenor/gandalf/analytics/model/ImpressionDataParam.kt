/*
 * Map keys that ApplovinImpressionData.createFromMap reads to fill its fields.
 */
package com.obnenor.gandalf.analytics.model

/**
 * Keys of the ad impression data passed to trackImpression.
 */
enum class ImpressionDataParam(val key: String) {
    AD_UNIT_ID("adUnitId"),
    NETWORK_NAME("networkName")
}
