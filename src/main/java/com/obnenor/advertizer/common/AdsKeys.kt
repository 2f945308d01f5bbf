/*
 * Four lateinit ad identifiers. Reading one before the app assigns it throws
 * UninitializedPropertyAccessException.
 */
package com.obnenor.advertizer.common

/**
 * The keys the app hands to Advertizer (filled in its keySet block); Configurator reads them once.
 */
public class AdsKeys {
    public lateinit var appLovinUserId: String
    public lateinit var bannerAdUnitId: String
    public lateinit var interstitialAdUnitId: String
    public lateinit var rewardedAdUnitId: String
}
