// Stand-in for AppLovin MAX's MaxAdFormat.
package com.applovin.mediation

enum class MaxAdFormat { BANNER, INTERSTITIAL, REWARDED, REWARDED_INTERSTITIAL }
