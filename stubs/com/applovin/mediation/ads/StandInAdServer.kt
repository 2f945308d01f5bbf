// Not an AppLovin class: the ad server behind the AppLovin MAX stand-ins (no network). A load is
// answered after LOAD_MS with an ad without content, or fails with the MAX error code a test asks for.
package com.applovin.mediation.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat

object StandInAdServer {
    const val LOAD_MS = 500L
    /** How long a full-screen ad plays before it completes (rewards) and closes itself. */
    const val SHOW_MS = 5_000L
    const val BANNER_REFRESH_MS = 30_000L

    /** Set by a test to make the loads fail: 204 no fill, -102 timeout, -103 no network. */
    @JvmStatic
    var loadErrorCode: Int? = null

    /** Loads requested so far. */
    @JvmStatic
    var loadCount = 0

    /** The answer to one load, to be run when the load completes. */
    fun answer(adUnitId: String, format: MaxAdFormat, onLoaded: (MaxAd) -> Unit, onFailed: (Int) -> Unit): Runnable {
        loadCount++
        return Runnable { loadErrorCode?.let(onFailed) ?: onLoaded(Ad(adUnitId, format)) }
    }

    private class Ad(override val adUnitId: String, override val format: MaxAdFormat) : MaxAd {
        /**
         * Always AppLovin here, where in MAX it names the mediated network that filled the ad.
         */
        override val networkName: String = "AppLovin"
    }
}
