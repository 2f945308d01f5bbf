/*
 * Eligibility checks for showing a campaign. They cover position matching against event and
 * session counters, click and impression limits, and event parameter matching. They also check
 * whether a promo's app is already installed, and look up session limits and intervals by campaign
 * type. Counters are read through EventTracker and ImpressionCounter, and each function returns a
 * plain answer for the caller to combine.
 */
package com.obnenor.gandalf.campaign

import android.content.Context

import com.obnenor.gandalf.counter.EventScope
import com.obnenor.gandalf.counter.EventTracker
import com.obnenor.gandalf.counter.ImpressionCounter
import com.obnenor.gandalf.counter.ImpressionScope
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.Event
import com.obnenor.gandalf.model.ImpressionSource
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.Positioning
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.Trigger
import com.obnenor.gandalf.model.campaignBySourceKey
import com.obnenor.gandalf.model.internal.match
import com.obnenor.gandalf.utils.extensions.isAppInstalled

/**
 * A position matches when it is one of the fixed positions, or when it is not past the end position
 * and lies on the period counted from the start position (the period itself when no start is set).
 */
internal fun Positioning.contains(position: Int): Boolean {
  // Fixed positions are checked before the end position, so a fixed position past the end still
  // matches.
  if (fixedPositions != null && fixedPositions!!.contains(position)) {
    return true
  }
  // Example: with end 5 and period 3, position 6 fails here even though 6 lies on the period.
  if (endPosition != null && position > endPosition!!) {
    return false
  }
  // Without a period only fixed positions can match.
  if (period == null) {
    return false
  }
  // With no start, the period is the first match. Period 3 gives 3, 6, 9; start 2 with period 3
  // gives 2, 5, 8.
  val start = startPosition ?: period!!
  // A zero period matches only the start and avoids dividing by zero.
  return position == start ||
      (position > start && period != 0 && (position - start) % period!! == 0)
}

/**
 * Reads the event's count in the given scope. With period 3 and no start, a count of 6 fits and 7
 * does not.
 */
internal fun EventTracker.fitsEventPosition(event: Event, scope: EventScope): Boolean {
  val eventCount = getCount(event.id, scope)
  // An event with no positioning for this scope never fits.
  return event.positioning(scope)?.contains(eventCount) ?: false
}

/**
 * sessionCount comes from the caller, while the event's own count comes from the SESSION scope of
 * EventTracker.
 */
internal fun EventTracker.fitsSessionEventPosition(event: Event, sessionCount: Int): Boolean {
  // Session and event-in-session positions must both match; a missing eventInSession always fails.
  val fitsSession = event.eventInSession?.session?.contains(sessionCount) ?: false
  val triggerCount = getCount(event.id, EventScope.SESSION)
  val fitsEvent = event.eventInSession?.event?.contains(triggerCount) ?: false
  return fitsSession && fitsEvent
}

/**
 * Only MULTI_SUBSCRIPTION gives true; every other type, including any added later, gives false.
 */
internal val Campaign.placementWithPurchaseLimits: Boolean
  get() = when (type) {
    CampaignType.MULTI_SUBSCRIPTION -> true
    else -> false
  }

/**
 * Returns the first trigger whose id equals the event id, or null when none does.
 */
internal fun LtoCampaign.getSuitableTrigger(eventId: String): Trigger? =
  ltoContext.triggers.firstOrNull { it.id == eventId }

/**
 * Example: with placements [home], the event home gives PLACEMENT and the event level_end gives
 * EVENT. The event name is kept either way.
 */
internal fun Campaign.impressionSource(event: String): ImpressionSource {
  // In-app LTO campaigns use their spot names in place of placements.
  val source = if (this is LtoInAppCampaign) {
    ltoContext.spots.map {
      it.name
    }
  } else {
    info.placements
  }
  return ImpressionSource(
    event,
    if (source.contains(event)) {
      ImpressionSource.SourceType.PLACEMENT
    } else {
      ImpressionSource.SourceType.EVENT
    }
  )
}

/**
 * Only interstitials have a per-session count; any other type gets null.
 */
internal fun Limits.impressionsPerSession(type: CampaignType): Int? =
  when (type) {
    CampaignType.INTERSTITIAL -> interstitialsPerSession
    else -> null
  }

internal fun Campaign.isExceedClickLimits(clicks: Int): Boolean {
  val clickLimit = info.clickLimit
  // Reaching the limit counts as exceeded: with a limit of 3, the third click blocks.
  return clickLimit != null && clicks >= clickLimit.toInt()
}

/**
 * Example: with a global limit of 5 and a session limit of 2, a campaign shown twice this session
 * is over its limit even if its global count is only 2.
 */
internal fun Campaign.isExceedImpressionLimitsForSession(
  counter: ImpressionCounter,
  sourceType: ImpressionSource.SourceType
): Boolean {
  // Counts are keyed by source type, so event and placement impressions are limited separately.
  val campaignKey = campaignBySourceKey(sourceType)
  val global = info.impressionLimit.global
  // Either limit alone is enough; a null limit is not applied.
  if (global != null &&
    counter.getCount(
      campaignKey,
      ImpressionScope.GLOBAL
    ) >= global.toInt()
  ) {
    return true
  }
  val session = info.impressionLimit.session
  if (session != null &&
    counter.getCount(
      campaignKey,
      ImpressionScope.SESSION
    ) >= session.toInt()
  ) {
    return true
  }
  return false
}

internal fun Event.isMatchParams(map: Map<String, Any>?): Boolean {
  val objectParams = params
  // An event without params matches any map, null included.
  if (objectParams.isNullOrEmpty()) {
    return true
  }
  // Required params cannot match a missing or empty map.
  if (map.isNullOrEmpty()) {
    return false
  }
  // Every one of the event's params must pass match against the map; a single failure rejects the
  // event.
  return objectParams.all { match(it, map) }
}

/**
 * A promo campaign for an app is only relevant while that app is not installed.
 */
internal fun Campaign.isRelevant(context: Context): Boolean {
  // Non-promo campaigns, and promos whose destination is not an app, are always relevant.
  if (this is PromoCampaign) {
    val promoDestination = destination
    if (promoDestination is PromoApp) {
      return !context.isAppInstalled(promoDestination.packageName)
    }
  }
  return true
}

/**
 * Picks the positioning for the scope. The when covers every scope, so a new scope must be added
 * here.
 */
internal fun Event.positioning(scope: EventScope): Positioning? =
  when (scope) {
    EventScope.GLOBAL -> globalPositioning
    EventScope.VERSION -> versionPositioning
    EventScope.SESSION -> sessionPositioning
  }

/**
 * Interstitials read rewardedInterstitialInterval; every other type gets null.
 */
internal fun Limits.relativeImpressionInterval(type: CampaignType): Double? =
  when (type) {
    CampaignType.INTERSTITIAL -> rewardedInterstitialInterval
    else -> null
  }

/**
 * Interstitials read interstitialInterval; every other type gets null.
 */
internal fun Limits.sessionImpressionsInterval(type: CampaignType): Double? =
  when (type) {
    CampaignType.INTERSTITIAL -> interstitialInterval
    else -> null
  }
