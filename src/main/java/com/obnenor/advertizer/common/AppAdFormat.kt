/*
 * Ad formats exposed to callers, each with a short display name.
 */
package com.obnenor.advertizer.common

public enum class AppAdFormat(public val adName: String) {
    BANNER("BANNER"),
    INTERSTITIAL("INTER"),
    REWARDED("REWARDED"),
}
