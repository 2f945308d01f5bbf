/*
 * Records when an interstitial or rewarded ad was last shown, as epoch-millisecond timestamps in
 * the private "advertizer" preferences file, and keeps an interstitial show counter in memory
 * only, starting at 0 for each instance.
 */
package com.obnenor.advertizer.common

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicInteger

class AdvertizerPreferences(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("advertizer", Context.MODE_PRIVATE)

    private companion object {
        const val LAST_SHOWN_TIME_INTERSTITIAL = "last_shown_time_interstitial"
        const val LAST_SHOWN_TIME_REWARDED = "last_shown_time_rewarded"
    }

    val interstitialShowCount = AtomicInteger(0)

    /**
     * apply() writes asynchronously; each call overwrites the previous timestamp, and time
     * defaults to the current clock.
     */
    fun registerInterstitialShown(time: Long = System.currentTimeMillis()) {
        sharedPreferences.edit().putLong(LAST_SHOWN_TIME_INTERSTITIAL, time).apply()
    }

    fun registerRewardedShown(time: Long = System.currentTimeMillis()) {
        sharedPreferences.edit().putLong(LAST_SHOWN_TIME_REWARDED, time).apply()
    }
}
