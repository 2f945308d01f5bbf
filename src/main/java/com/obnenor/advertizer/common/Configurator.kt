/*
 * Holds per-format ad settings built from an AdsKeys set. The banner, interstitial and rewarded
 * objects are each created lazily on first access with their ad unit id. Their mutable flags and
 * limits are atomics, so any thread can read or change them without locks. Defaults are all
 * formats allowed, banner at top, interstitial timeout 5 seconds, rewarded timeout 30 seconds,
 * dailyCount 6, and pre-caching off.
 */
package com.obnenor.advertizer.common

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

public class Configurator(public val keySet: AdsKeys) {

    public val appLovinUserId: String by lazy { keySet.appLovinUserId }

    // region banner

    public val banner: Banner by lazy { Banner(keySet.bannerAdUnitId) }

    public class Banner(public val adUnitId: String) {

        public companion object {
            public const val POSITION_TOP: Int = 1
            public const val POSITION_BOTTOM: Int = 2
        }

        public val isAllow: AtomicBoolean = AtomicBoolean(true)
        /**
         * POSITION_TOP and POSITION_BOTTOM are the only position values defined; nothing here
         * rejects other integers.
         */
        public val position: AtomicInteger = AtomicInteger(POSITION_TOP)
    }

    // endregion

    // region interstitial

    public val interstitial: Interstitial by lazy { Interstitial(keySet.interstitialAdUnitId) }

    public class Interstitial(public val adUnitId: String) {
        public val isAllow: AtomicBoolean = AtomicBoolean(true)
        public val loadTimeOutSec: AtomicInteger = AtomicInteger(5)
        public val isAllowPreCache: AtomicBoolean = AtomicBoolean(false)
        public val isAllowPreCacheOnStart: AtomicBoolean = AtomicBoolean(false)
    }

    // endregion

    // region rewarded

    public val rewarded: Rewarded by lazy { Rewarded(keySet.rewardedAdUnitId) }

    public class Rewarded(public val adUnitId: String) {
        public val isAllow: AtomicBoolean = AtomicBoolean(true)
        public val dailyCount: AtomicInteger = AtomicInteger(6)
        public val loadTimeOutSec: AtomicInteger = AtomicInteger(30)

        public val isAllowPreCacheOnStart: AtomicBoolean = AtomicBoolean(false)
        public val preCacheAttemptsPerSession: AtomicInteger = AtomicInteger(0)
    }

    // endregion
}
