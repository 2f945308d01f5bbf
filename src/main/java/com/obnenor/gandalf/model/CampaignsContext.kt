/*
 * Holds the context document as Gson parses it and builds typed campaigns from its models on
 * demand. Limits carries the display limits shared by all campaigns, and getToMillis converts
 * their intervals from seconds. Content entries stay as the raw maps the server sent.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * The campaign context: what getContext returns, what is stored in cacheDir/campaigns/context, and
 * the bundled default asset (which alone uses defaultContent).
 */
class CampaignsContext {
    /**
     * Keeps the JSON key campaigns while freeing the property name campaigns for the typed list
     * below.
     */
    @SerializedName("campaigns")
    private var campaignModels: List<CampaignModel>? = null
    var limits: Limits? = null
    var spots: List<String> = emptyList()
    var nativeElements: Map<String, List<String>> = emptyMap()
    var defaultProducts: List<DefaultProduct>? = null
    var content: Map<String, List<ContentItem>>? = null
    var defaultContent: List<DefaultContentItem>? = null

    /**
     * null when the context has no campaign list at all, which differs from an empty list.
     */
    val campaigns: List<Campaign>?
        get() = campaignModels?.map { Campaign.createFromModel(it) }
}

/**
 * Intervals in seconds, counts per session; null fields do not limit.
 */
class Limits {
    var globalInterval: Double? = null
    var impressionsPerSession: Int? = null
    var interstitialsPerSession: Int? = null
    var interstitialInterval: Double? = null
    var rewardedInterstitialInterval: Double? = null
    var sessionsInterval: Double? = null

    /**
     * True when no limit is set, e.g. for a context whose limits object is {}.
     */
    fun isEmpty() = globalInterval == null && impressionsPerSession == null && interstitialsPerSession == null &&
        interstitialInterval == null && rewardedInterstitialInterval == null && sessionsInterval == null

    companion object {
        fun empty() = Limits()
    }
}

/**
 * E.g. 1.5 seconds gives 1500; fractions of a millisecond are truncated, so 0.0004 gives 0.
 */
fun getToMillis(seconds: Double): Long = (seconds * 1000).toLong()

class DefaultProduct(val productId: String, val productContext: Any?, val type: ProductType)

/**
 * A content entry is kept as the server sent it.
 */
class ContentItem : LinkedHashMap<String, Any?>()

/**
 * An asset file (filename) shown for the spot or content called name, e.g. an LTO badge placeholder.
 */
class DefaultContentItem(val name: String, val filename: String)
