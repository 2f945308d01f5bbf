/*
 * Bundles the banner, interstitial and rewarded ad unit key names into one KeySet.
 */
package com.obnenor.merge.tracking

val adUnitKeys: KeySet = KeySet("BANNER_AD_UNIT_ID", "INTER_AD_UNIT_ID", "REWARDED_AD_UNIT_ID")
