/*
 * Adapts AppLovin MAX ads to the library-neutral AppAdInfo.
 */
package com.obnenor.advertizer.common

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat

/**
 * Both rewarded MAX formats map to REWARDED, and every format other than INTERSTITIAL falls into
 * BANNER.
 */
private fun MaxAdFormat.toAppAdFormat(): AppAdFormat = when (this) {
    MaxAdFormat.INTERSTITIAL -> AppAdFormat.INTERSTITIAL
    MaxAdFormat.REWARDED, MaxAdFormat.REWARDED_INTERSTITIAL -> AppAdFormat.REWARDED
    else -> AppAdFormat.BANNER
}

/**
 * The returned object reads the MaxAd's properties on each access rather than copying them.
 */
internal fun MaxAd.toAppAdInfo(): AppAdInfo = object : AppAdInfo {
    override val adUnitId: String
        get() = this@toAppAdInfo.adUnitId

    override val networkName: String?
        get() = this@toAppAdInfo.networkName

    override val formatApp: AppAdFormat
        get() = this@toAppAdInfo.format.toAppAdFormat()
}
