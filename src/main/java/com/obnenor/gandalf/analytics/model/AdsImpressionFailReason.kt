/*
 * Six fixed failure reasons. Report the value text, not the enum name, since the two differ:
 * NO_ADS sends NoAds.
 */
package com.obnenor.gandalf.analytics.model

/**
 * Why an ad was not shown; value is the reason trackImpressionFail reports.
 */
enum class AdsImpressionFailReason(val value: String) {
    INTERRUPTED("Interrupted"),
    NO_ADS("NoAds"),
    NO_INTERNET("NoInternet"),
    OTHER_AD_SHOWN("OtherAdShown"),
    TIMEOUT("Timeout"),
    UNKNOWN("Unknown")
}
