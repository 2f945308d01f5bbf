/*
 * Enumerates the campaign kinds. Gson maps the JSON type string to a constant through
 * @SerializedName, and rawValue keeps the same string for code that needs it back as text.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * rawValue is the campaign's "type" in the context JSON; it also keys counters and the LTO cache.
 */
enum class CampaignType(val rawValue: String) {
    @SerializedName("rateReview") RATE_REVIEW("rateReview"),
    @SerializedName("notification") NOTIFICATION("notification"),
    @SerializedName("subscription") SUBSCRIPTION("subscription"),
    @SerializedName("multiSubscription") MULTI_SUBSCRIPTION("multiSubscription"),
    @SerializedName("interstitial") INTERSTITIAL("interstitial"),
    @SerializedName("banner") BANNER("banner"),
    @SerializedName("rewardedVideo") REWARDED_VIDEO("rewardedVideo"),
    @SerializedName("crossPromo") CROSS_PROMO("crossPromo"),
    @SerializedName("external") EXTERNAL("external"),
    @SerializedName("inapp") INAPP("inapp"),
    @SerializedName("ltoInapp") LTO_INAPP("ltoInapp"),
    @SerializedName("ltoSubscription") LTO_SUBSCRIPTION("ltoSubscription"),
    @SerializedName("ltoExternal") LTO_EXTERNAL("ltoExternal"),
    @SerializedName("ltoCrossPromo") LTO_CROSS_PROMO("ltoCrossPromo"),
    /**
     * Gson gives null, not UNSUPPORTED, for a type string absent from this list; this constant is
     * chosen only when the JSON says unsupported.
     */
    @SerializedName("unsupported") UNSUPPORTED("unsupported")
}
