/*
 * Ad lifecycle callbacks; load failure receives only the unit id string, while every other
 * callback receives an AppAdInfo for the ad.
 */
package com.obnenor.advertizer.common

import com.obnenor.advertizer.Advertizer

public interface AppAdListener {

    public fun onAdLoaded(appAd: AppAdInfo)
    public fun onAdLoadFailed(adUnitId: String, error: Advertizer.Error)
    public fun onAdDisplayed(appAd: AppAdInfo)
    public fun onAdDisplayFailed(appAd: AppAdInfo, error: Advertizer.Error)
    public fun onAdClicked(appAd: AppAdInfo)
    public fun onAdHidden(appAd: AppAdInfo)
}
