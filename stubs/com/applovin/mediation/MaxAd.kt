// Stand-in for AppLovin MAX's MaxAd: the ad handed to the listeners.
package com.applovin.mediation

interface MaxAd {
    val adUnitId: String
    val networkName: String?
    val format: MaxAdFormat
}
