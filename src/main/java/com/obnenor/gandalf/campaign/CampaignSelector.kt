/*
 * Picks the campaign to show for an event or placement name and wraps it in an impression.
 * getImpression records the event, searches customCampaigns first, then defaultCampaigns, then
 * asks the LTO manager for the owner of a spot with that name. findSuitableCampaign returns the
 * first campaign in list order that passes a chain of referrer, purchase, impression, click,
 * status and trigger checks. The limits and status fields are set from outside and read on every
 * search. The chosen campaign loses owned nested products and is recorded with the tracker.
 */
package com.obnenor.gandalf.campaign

import android.content.Context
import com.obnenor.gandalf.lto.LtoManager
import com.obnenor.gandalf.counter.ClickScope
import com.obnenor.gandalf.counter.EventScope
import com.obnenor.gandalf.counter.EventTracker
import com.obnenor.gandalf.counter.ImpressionScope
import com.obnenor.gandalf.model.BaseInAppCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Event
import com.obnenor.gandalf.model.ImpressionSource
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.UnsupportedCampaign
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.getToMillis
import com.obnenor.gandalf.model.internal.isCorresponds
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.utils.Logger

internal class CampaignSelector(private val context: Context, private val tracker: ImpressionTracker,
                       private val ltoCampaignManager: LtoManager, private val storage: GeneralPreferences) {

    /**
     * Setting limits also pushes sessionsInterval, through getToMillis, to the SessionTracker
     * timeout; a null interval leaves the timeout unchanged.
     */
    var limits = Limits.empty()
        set(value) {
            field = value
            value.sessionsInterval?.let {
                SessionTracker.setTimeout(getToMillis(it.toDouble()))
            }
        }
    /**
     * Null means no custom context, which hasNoCustomCampaigns tests; an empty list still counts
     * as having custom campaigns and so blocks event matching of default campaigns.
     */
    var customCampaigns: List<Campaign>? = null
    var defaultCampaigns: List<Campaign> = emptyList()
    var subscriptionState = SubscriptionState.INACTIVE
    var inAppStatus = InAppStatus.NEVER_PURCHASED
    var authorizationStatus = AuthorizationStatus.UNKNOWN

    /**
     * Read once at construction, so later changes to storage.referrer are not seen by this
     * selector.
     */
    private val referrer: String? = storage.referrer

    // Drops nested non-consumable products the user already owns
    private fun removeOwnedNested(campaign: Campaign): Campaign {
        // Mutates the given campaign in place and returns the same instance; consumable nested
        // products are kept even when already bought.
        return campaign.also {
            if (it is BaseInAppCampaign) {
                it.nestedCampaigns = it.nestedCampaigns.filter {
                    (it.type == ProductType.NON_CONSUMABLE &&
                            tracker.getAllProductIds().contains(it.productId)).not()
                }
            }
        }
    }

    /**
     * List order is priority, since the first passing campaign wins. A campaign listing place in
     * its placements is decided only by referrer and, if placementWithPurchaseLimits, purchase
     * limits; impression, click and status checks apply only on the event path below.
     */
    private fun findSuitableCampaign(campaigns: List<Campaign>?, place: String,
                                     params: Map<String, Any>?,
                                     isDefault: Boolean = false): Campaign? {
        return campaigns?.firstOrNull {
            if (it is UnsupportedCampaign) return@firstOrNull false
            Logger.debug("Check campaign: \"${it.name}\"")
            if (!it.info.referrerLimits.isCorresponds(referrer)) {
                Logger.debug("Suitable: FALSE - restricted by referrer (=${referrer})")
                return@firstOrNull false
            }
            val productLimitsOk = it.info.purchaseLimits.isCorresponds(tracker.getAllProductIds())
            if (it.info.placements.contains(place)) {
                val isOk = if (it.placementWithPurchaseLimits) {
                    productLimitsOk
                } else true
                Logger.debug(if (isOk) "Suitable: TRUE - on placement." else "Suitable: FALSE - restricted by purchased products.")
                return@firstOrNull isOk
            } else {
                // An LTO campaign that owns this spot is accepted before purchase limits and every
                // later check.
                if (it is LtoCampaign && ltoCampaignManager.isSpotOwnedBy(it.name, place)) {
                    Logger.debug("Suitable: TRUE - on LTO spot.")
                    return@firstOrNull true
                }
                if (!productLimitsOk) {
                    Logger.debug("Suitable: FALSE - restricted by purchased products.")
                    return@firstOrNull false
                }
                // When customCampaigns is non-null, default campaigns can still match by placement
                // or LTO spot but never by event.
                if (isDefault && !hasNoCustomCampaigns()) {
                    Logger.debug("Suitable: FALSE - checked only by placement.")
                    return@firstOrNull false
                }
                if (it.isExceedImpressionLimitsForSession(
                        tracker.getCampaignSourceCounter(),
                        ImpressionSource.SourceType.EVENT
                    )) {
                    Logger.debug("Suitable: FALSE - campaign impressions limits reached.")
                    return@firstOrNull false
                }
                val clickCount = tracker.getClickCount(it.name, ClickScope.GLOBAL)
                if (it.isExceedClickLimits(clickCount)) {
                    Logger.debug("Suitable: FALSE - campaign click limits reached.")
                    return@firstOrNull false
                }
                if (!it.isRelevant(context)) {
                    Logger.debug("Suitable: FALSE - is not relevant.")
                    return@firstOrNull false
                }
                if (!it.info.subscriptionStatus.isCorresponded(subscriptionState)) {
                    Logger.debug("Suitable: FALSE - on subscription status.")
                    return@firstOrNull false
                }
                if (!it.info.inAppStatus.isCorresponded(inAppStatus)) {
                    Logger.debug("Suitable: FALSE - on inApp status.")
                    return@firstOrNull false
                }
                if (!it.info.authorizationStatus.isCorresponded(authorizationStatus)) {
                    Logger.debug("Suitable: FALSE - on authorization status.")
                    return@firstOrNull false
                }
                // Both the global session limits and the per-type limits must pass; either failure
                // logs the same message.
                if (!isSessionLimitOk() || !isTypeAllowed(it.type)) {
                    Logger.debug("Suitable: FALSE - impression limits exceeded.")
                    return@firstOrNull false
                }
                // A not-yet-active LTO campaign must match one of its ltoContext triggers and then
                // be launched, so tryLaunch runs as a side effect of the search. Without
                // showOnStart the creative is preloaded and the campaign is not chosen for this
                // event, so the search moves on to the next campaign.
                if (it is LtoCampaign && !ltoCampaignManager.hasActiveCampaign(it.name)) {
                    val suitable = checkLtoTriggers(it, tracker.getEventCounter(), place, params)
                    if (!suitable) {
                        Logger.debug("Suitable: FALSE - on lto trigger.")
                        return@firstOrNull false
                    }
                    if (ltoCampaignManager.tryLaunch(it)) {
                        Logger.debug("Suitable: TRUE - lto launched.")
                        val trigger = it.getSuitableTrigger(place)
                        val showOnStart = trigger?.showOnStart ?: false
                        if (!showOnStart) ltoCampaignManager.preloadCreative(it)
                        return@firstOrNull showOnStart
                    } else {
                        Logger.debug("Suitable: FALSE - lto can't be launched.")
                        return@firstOrNull false
                    }
                } else {
                    // Non-LTO campaigns, and LTO campaigns already active, are judged by their
                    // info.events triggers.
                    val suitable = checkEventCampaign(it, tracker.getEventCounter(), place, params)
                    val message = if (suitable) "TRUE" else "FALSE"
                    Logger.debug("Suitable: $message - on event.")
                    return@firstOrNull suitable
                }
            }
        }
    }

    /**
     * Only interstitials are spaced from the last rewarded video; other types return 0, so the
     * time elapsed equals the current clock value.
     */
    private fun getLastRewardedVideoTime(type: CampaignType): Long {
        return when (type) {
            CampaignType.INTERSTITIAL -> tracker.getLastImpressionTime(CampaignType.REWARDED_VIDEO)
            else -> 0
        }
    }

    /**
     * True when the global interval since the last session impression has passed and EVENT-sourced
     * impressions this session are below impressionsPerSession; null limits pass.
     */
    private fun isSessionLimitOk(): Boolean {
        with(limits) {
            val interval =
                isIntervalElapsed(globalInterval, tracker.getLastSessionImpressionTime())
            val session =
                isImpressionLimitReached(
                    impressionsPerSession,
                    ImpressionSource.SourceType.EVENT
                )
            return interval && session.not()
        }

    }

    /**
     * Per-type check: the interval since this type's last impression, the session count keyed by
     * type.rawValue, and the spacing from the last rewarded video must all pass.
     */
    private fun isTypeAllowed(type: CampaignType): Boolean {
        with(limits) {
            val interval = isIntervalElapsed(sessionImpressionsInterval(type),
                tracker.getLastSessionImpressionTime(type))
            val session = isSessionCountReached(impressionsPerSession(type), type.rawValue)
            val rewarded =
                isIntervalElapsed(
                    relativeImpressionInterval(type),
                    getLastRewardedVideoTime(type)
                )
            return interval && rewarded && session.not()
        }
    }

    private fun checkEventTriggered(tracker: EventTracker, events: List<Event>, eventId: String,
                                    params: Map<String, Any>?): Boolean {
        // Only the first event with this id is considered; if none has it, the result is false.
        val eventTrigger = events.find { it.id == eventId }
        return eventTrigger?.let {
            // The position may fit in any of the GLOBAL, VERSION or SESSION scopes, or against
            // storage.sessionCounter; the params must also match.
            val fit = tracker.fitsEventPosition(it, EventScope.GLOBAL) ||
                    tracker.fitsEventPosition(it, EventScope.VERSION) ||
                    tracker.fitsEventPosition(it, EventScope.SESSION) ||
                    tracker.fitsSessionEventPosition(it, storage.sessionCounter)
            fit && it.isMatchParams(params)
        } ?: false
    }

    private fun isSessionCountReached(count: Int?, key: String): Boolean {
        // A null count means no limit. With count 2 and 2 impressions this session, 2 >= 2 reports
        // the limit reached.
        count ?: return false
        return tracker.getImpressionCount(key, ImpressionScope.SESSION) >= count
    }

    private fun isImpressionLimitReached(count: Int?, type: ImpressionSource.SourceType): Boolean {
        count ?: return false
        return tracker.getSourceTypeCount(type, ImpressionScope.SESSION) >= count
    }

    private fun isIntervalElapsed(interval: Double?, since: Long): Boolean {
        return interval?.let {
            // Strictly greater: if getToMillis gives 30000 and the last impression was 10000 ms
            // ago, 10000 > 30000 is false, so not elapsed. A null interval always counts as
            // elapsed.
            System.currentTimeMillis() - since > getToMillis(it)
        } ?: true
    }

    private fun checkEventCampaign(campaign: Campaign, tracker: EventTracker, eventId: String,
                                   params: Map<String, Any>?): Boolean {
        return checkEventTriggered(tracker, campaign.info.events, eventId, params)
    }

    private fun checkLtoTriggers(campaign: LtoCampaign, tracker: EventTracker, eventId: String,
                                 params: Map<String, Any>?): Boolean {
        return checkEventTriggered(tracker, campaign.ltoContext.triggers, eventId, params)
    }

    private fun hasNoCustomCampaigns(): Boolean {
        return customCampaigns == null
    }

    fun getImpression(event: String, params: Map<String, Any>?): CampaignImpression? {
        Logger.debug("Searching campaign for event: \"$event\"")
        // The event count is recorded before the search, so every trigger check runs after it.
        tracker.recordEventCount(event)
        var campaign = findSuitableCampaign(customCampaigns, event, params)
        // Stays true when the LTO spot fallback supplies the campaign, so such impressions are
        // also flagged as default.
        val defaultCampaign = campaign == null
        if (defaultCampaign) {
            Logger.debug("Searching in default context")
            campaign = findSuitableCampaign(defaultCampaigns, event, params, defaultCampaign)
        }
        // The spot fallback matches only by event name and runs no suitability checks.
        if (campaign == null && event in ltoCampaignManager.spotNames) {
            campaign = ltoCampaignManager.findCampaignForSpot(event)
        }

        campaign = campaign
            ?.let { removeOwnedNested(it) }
        return campaign?.let {
            val source = it.impressionSource(event)
            val childCampaigns = it.childCampaigns
            // Param values are turned into strings with toString, so nested maps or lists become
            // their text form.
            val safeParams = params?.mapValues { it.value.toString() }
            CampaignImpression(
                it,
                childCampaigns,
                source,
                defaultCampaign,
                safeParams
            )
        }.also {
            // Only a non-null impression is recorded with the tracker.
            if (it != null) tracker.putImpression(it)
        }
    }


}
