/*
 * Keeps the latest CampaignImpression per campaign type in memory and counts impressions, clicks
 * and events through six counters built on the same CounterStorage. Callers first store an
 * impression with putImpression; recordImpression, recordClick and setProductIdForType then act on
 * it, and do nothing for a type with no stored impression. createImpression reads the current
 * counts into an Impression, so its numbers depend on what was recorded before the call. Purchased
 * product ids go to GeneralPreferences rather than the counters. Building the tracker resets
 * counters and registers a reset for each later session start.
 */
package com.obnenor.gandalf.campaign

import com.obnenor.gandalf.counter.ClickScope
import com.obnenor.gandalf.counter.ClickTracker
import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.counter.EventScope
import com.obnenor.gandalf.counter.EventTracker
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.counter.ImpressionScope
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.ImpressionSource
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.session.isNoSessionCounted
import com.obnenor.gandalf.utils.extensions.runOnSessionStart

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks campaign impressions, clicks, events and purchased products.
 * Session counters are reset on every session start reported by [SessionTracker].
 */
internal class ImpressionTracker(
    private val sessionCounter: SessionCounter,
    private val sessionTracker: SessionTracker,
    private val generalStorage: GeneralPreferences,
    counterStorage: CounterStorage
) {

    private val eventCounter = EventTracker(counterStorage)
    /**
     * Keyed by campaign name, while campaignSourceCounter uses campaignBySourceKey,
     * campaignTypeCounter uses the campaign type raw value and sourceTypeCounter uses the source
     * type raw value.
     */
    private val campaignNameCounter = ImpressionCounter(counterStorage)
    private val campaignSourceCounter = ImpressionCounter(counterStorage)
    private val clickCounter = ClickTracker(counterStorage)
    private val campaignTypeCounter = ImpressionCounter(counterStorage)
    private val sourceTypeCounter = ImpressionCounter(counterStorage)

    /**
     * Holds one impression per type; a later putImpression for the same type replaces the earlier
     * one.
     */
    private val impressionsByType = mutableMapOf<CampaignType, CampaignImpression>()
    private val productIdsByType = mutableMapOf<CampaignType, String>()
    /**
     * Kept in insertion order, so the last matching entry is the newest one; it is emptied on each
     * session reset.
     */
    private val recentImpressions = CopyOnWriteArrayList<PresentedCampaignImpression>()

    fun recordEventCount(event: String) {
        eventCounter.recordEvent(event)
    }

    /**
     * A single call feeds all four impression counters and adds a timestamp in epoch milliseconds
     * for the last-impression lookups.
     */
    fun recordImpression(type: CampaignType) {
        getImpression(type)?.let {
            campaignNameCounter.recordImpression(it.campaign.name)
            campaignSourceCounter.recordImpression(it.campaignBySourceKey)
            campaignTypeCounter.recordImpression(it.campaign.type.rawValue)
            sourceTypeCounter.recordImpression(it.source.type.rawValue)

            recentImpressions.add(PresentedCampaignImpression(it, System.currentTimeMillis()))
        }
    }

    fun getSourceTypeCount(type: ImpressionSource.SourceType, scope: ImpressionScope): Int {
        return sourceTypeCounter.getCount(type.rawValue, scope)
    }

    /**
     * The set is copied, extended and assigned back so the preference setter stores it; adding an
     * id already present leaves the set unchanged.
     */
    fun addPurchasedProduct(productId: String) {
        val products = generalStorage.purchasedProducts.toMutableSet()
        products.add(productId)

        generalStorage.purchasedProducts = products
    }

    fun addSubscribedProduct(productId: String) {
        val products = generalStorage.purchasedSubscriptionProducts.toMutableSet()
        products.add(productId)
        generalStorage.purchasedSubscriptionProducts = products
    }

    fun getAllProductIds() : Set<String>{
        // The union lists an id found in both sets only once.
        return generalStorage.purchasedProducts + generalStorage.purchasedSubscriptionProducts
    }

    fun getPurchasedProducts(): Set<String> {
        return generalStorage.purchasedProducts
    }

    fun getEventCounter(): EventTracker {
        return eventCounter
    }

    fun getCampaignSourceCounter(): ImpressionCounter {
        return campaignSourceCounter
    }

    /**
     * Records a click for the campaign currently stored for the given type.
     */
    fun recordClick(type: CampaignType) {
        getImpression(type)?.let {
            clickCounter.recordClick(it.campaign.name)
        }
    }

    /**
     * Returns the click count stored for the given campaign name.
     */
    fun getClickCount(campaignName: String, scope: ClickScope): Int {
        return clickCounter.getCount(campaignName, scope)
    }

    /**
     * Returns the impression count for the given campaign type key,
     * or the total over all campaign types when the key is null.
     */
    fun getImpressionCount(key: String?, scope: ImpressionScope): Int {
        // For a null key the sum covers every CampaignType, e.g. INAPP at 2, SUBSCRIPTION at 1 and
        // all others at 0 gives 3.
        return key?.let {
            campaignTypeCounter.getCount(it, scope)
        } ?: CampaignType.values().sumBy {
            campaignTypeCounter.getCount(it.rawValue, scope)
        }
    }

    /**
     * All counts are zero and the name and event are fixed; only the session counter comes from
     * storage, and there are no params.
     */
    fun createExternalImpression(): Impression =
        Impression(
            "externalInAppCampaign",
            false,
            0,
            0,
            0,
            0,
            "externalPurchaseEvent",
            0,
            0,
            generalStorage.sessionCounter,
            null
        )

    /**
     * The counts are read at call time. For example, if the campaign was recorded twice overall
     * and once this session, the name counts come out as 2 and 1.
     */
    fun createImpression(
        type: CampaignType,
        name: String,
        redirected: Boolean,
        event: String,
        params: Map<String, String>?,
    ) = Impression(
        name,
        redirected,
        campaignNameCounter.getCount(name, ImpressionScope.GLOBAL),
        campaignNameCounter.getCount(name, ImpressionScope.SESSION),
        getImpressionCount(type.rawValue, ImpressionScope.GLOBAL),
        getImpressionCount(type.rawValue, ImpressionScope.SESSION),
        event,
        eventCounter.getCount(event, EventScope.GLOBAL),
        eventCounter.getCount(event, EventScope.SESSION),
        generalStorage.sessionCounter,
        params
    )


    fun createImpressionForCampaign(
        campaign: Campaign,
        redirected: Boolean,
        event: String,
        params: Map<String, String>? = null
    ) =
        createImpression(campaign.type, campaign.name, redirected, event, params)

    /**
     * Storing a product id also counts a click on the impression stored for the type, which is
     * skipped if none is stored.
     */
    fun setProductIdForType(type: CampaignType, productId: String) {
        productIdsByType[type] = productId
        recordClick(type)
    }

    /**
     * Returns the product id stored for the given campaign type.
     */
    fun getProductId(type: CampaignType): String? {
        return productIdsByType[type]
    }

    fun getMostRecentInAppType(): CampaignType {
        return findMostRecentType(
            listOf(CampaignType.INAPP, CampaignType.LTO_INAPP))
    }

    fun getMostRecentSubscriptionType(): CampaignType {
        return findMostRecentType(
            listOf(
                CampaignType.SUBSCRIPTION,
                CampaignType.MULTI_SUBSCRIPTION,
                CampaignType.LTO_SUBSCRIPTION
            )
        )
    }

    /**
     * Each type is paired with its last timestamp, or 0 if it has none. maxBy keeps the first
     * largest value, so when no listed type was shown the first type in the list wins. The lists
     * passed in are never empty, so the non-null assertion holds.
     */
    private fun findMostRecentType(list: List<CampaignType>): CampaignType {
        return list.map {
            it to findLastImpressionTime(it, recentImpressions)
        }.maxBy { it.second }!!.first
    }

    fun getLastImpressionTime(type: CampaignType?): Long =
        findLastImpressionTime(type, recentImpressions)

    /**
     * Only impressions whose considerTimeLimits() is true are counted; a null type matches any
     * type.
     */
    fun getLastSessionImpressionTime(type: CampaignType? = null): Long =
        findLastImpressionTime(type,
            recentImpressions.filter { it.impression.considerTimeLimits() })

    private fun findLastImpressionTime(
        type: CampaignType?,
        list: List<PresentedCampaignImpression>
    ): Long = if (type == null) {
        // If nothing was shown since the last session reset, the result is 0.
        list.lastOrNull()?.timestamp ?: 0
    } else {
        list.lastOrNull { it.impression.campaign.type == type }?.timestamp ?: 0
    }

    /**
     * Returns impression by campaign type
     */
    fun getImpression(type: CampaignType): CampaignImpression? {
        return impressionsByType[type]
    }

    /**
     * Stores the impression by its campaign type for [getImpression].
     */
    fun putImpression(impression: CampaignImpression) {
        impressionsByType[impression.campaign.type] = impression
    }

    /**
     * Clearing recentImpressions makes every last-impression lookup return 0 until something new
     * is shown.
     */
    private fun resetSessionCounters() {
        eventCounter.resetCounter(EventScope.SESSION)
        campaignNameCounter.resetCounter(ImpressionScope.SESSION)
        campaignSourceCounter.resetCounter(ImpressionScope.SESSION)
        clickCounter.resetCounter(ClickScope.SESSION)
        campaignTypeCounter.resetCounter(ImpressionScope.SESSION)
        sourceTypeCounter.resetCounter(ImpressionScope.SESSION)

        recentImpressions.clear()
    }

    /**
     * Unlike the session reset, this leaves recentImpressions untouched.
     */
    private fun resetVersionCounters() {
        eventCounter.resetCounter(EventScope.VERSION)
        campaignNameCounter.resetCounter(ImpressionScope.VERSION)
        campaignSourceCounter.resetCounter(ImpressionScope.VERSION)
        clickCounter.resetCounter(ClickScope.VERSION)
        campaignTypeCounter.resetCounter(ImpressionScope.VERSION)
        sourceTypeCounter.resetCounter(ImpressionScope.VERSION)

    }

    /**
     * Resets session counters, resets version counters when no session of this version is counted yet,
     * and resets session counters again on every following session start.
     * @see SessionTracker
     * @see SessionCounter
     */
    private fun initCounters() {
        resetSessionCounters()

        if (sessionCounter.sessionCount.isNoSessionCounted()) {
            resetVersionCounters()
        }

        // The callback resets the session counters on each session start for as long as the
        // tracker is registered.
        sessionTracker.runOnSessionStart {
            resetSessionCounters()
        }
    }

    /**
     * This init block sits below the property initializers, so the counters and collections
     * already exist when initCounters uses them; moving it above them would run the resets on
     * uninitialized fields.
     */
    init {
        initCounters()
    }
}
