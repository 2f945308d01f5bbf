// Stand-in for AppLovin MAX's MaxRewardedAd (see FullscreenAdStandIn): the video starts when it is
// displayed; played to the end it completes and rewards the user before it closes.
package com.applovin.mediation.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(adUnitId: String, activity: Activity) :
    FullscreenAdStandIn(adUnitId, MaxAdFormat.REWARDED, activity) {

    fun setListener(listener: MaxRewardedAdListener?) {
        adListener = listener
    }

    override fun onStarted(ad: MaxAd) {
        (adListener as? MaxRewardedAdListener)?.onRewardedVideoStarted(ad)
    }

    override fun onCompleted(ad: MaxAd) {
        (adListener as? MaxRewardedAdListener)?.onRewardedVideoCompleted(ad)
        (adListener as? MaxRewardedAdListener)?.onUserRewarded(ad, object : MaxReward {})
    }

    companion object {
        /**
         * A new ad per call here, where MAX returns one shared rewarded ad per ad unit id.
         */
        @JvmStatic
        fun getInstance(adUnitId: String, activity: Activity) = MaxRewardedAd(adUnitId, activity)
    }
}
