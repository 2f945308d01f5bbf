/*
 * Holds the banner, interstitial and rewarded ad unit strings together in one value.
 */
package com.obnenor.merge.tracking

data class KeySet(val bannerAdUnit: String, val interAdUnit: String, val rewardedAdUnit: String)
