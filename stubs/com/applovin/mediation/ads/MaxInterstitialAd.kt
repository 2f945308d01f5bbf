// Stand-in for AppLovin MAX's MaxInterstitialAd (see FullscreenAdStandIn for what it does).
package com.applovin.mediation.ads

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(adUnitId: String, activity: Activity) :
    FullscreenAdStandIn(adUnitId, MaxAdFormat.INTERSTITIAL, activity) {

    fun setListener(listener: MaxAdListener?) {
        adListener = listener
    }
}
