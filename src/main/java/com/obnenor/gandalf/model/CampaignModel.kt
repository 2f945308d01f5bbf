/*
 * Plain mutable holders that Gson fills from the context JSON: one CampaignModel per campaign,
 * with its presentation info, purchase and referrer lists and impression limit. Every field has a
 * default, so a campaign missing a key keeps an empty name, empty events and placements, a
 * no-limit ImpressionLimit, or null. Nothing here validates or converts values;
 * Campaign.createFromModel and toCampaignInfo read these fields to build the typed campaign.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.CreativeModel
import com.obnenor.gandalf.model.internal.SplashModel

/**
 * One campaign as the context JSON holds it; Campaign.createFromModel turns it into its Campaign class.
 * Times: startsAt, endsAt and finishAt in epoch seconds, durationMinutes and delayMinutes in minutes.
 */
class CampaignModel {
    var name: String = ""
    var type: CampaignType? = null
    var subscriptionStatus: CampaignSubscriptionStatus? = null
    var inAppStatus: CampaignInAppStatus? = null
    var authorizationStatus: CampaignAuthorizationStatus? = null
    var events: List<Event> = emptyList()
    var placements: List<String> = emptyList()
    /**
     * Defaults to ImpressionLimit() with both counts null, so a campaign without the key has no
     * impression limit.
     */
    var impressionLimit: ImpressionLimit = ImpressionLimit()
    /**
     * Number accepts either an integral or a fractional JSON value.
     */
    var clickLimit: Number? = null
    /**
     * These four lists feed the sets of PurchaseLimits, where an empty set imposes no rule.
     */
    var excludeIfAllPurchased: List<ProductLimit>? = null
    var excludeIfAnyPurchased: List<ProductLimit>? = null
    var includeIfAllPurchased: List<ProductLimit>? = null
    var includeIfAnyPurchased: List<ProductLimit>? = null
    var includeReferrerIds: List<ReferrerLimit>? = null
    var excludeReferrerIds: List<ReferrerLimit>? = null
    var info: CampaignModelInfo? = null
    var nestedCampaigns: List<NestedCampaign>? = null
    var buttonCampaigns: List<NestedCampaign>? = null
    var triggers: List<Trigger>? = null
    var spots: List<Spot>? = null
    var ltoTag: LtoTag? = null
    var ltoBadge: BadgeCreativeModel? = null
    /**
     * These become LtoContext.duration and activationDelay in milliseconds, e.g. 90 minutes gives
     * 5,400,000 ms.
     */
    var durationMinutes: Long? = null
    var delayMinutes: Long? = null
    var startsAt: Long? = null
    var endsAt: Long? = null
    var finishAt: Long? = null
    var activationLimit: Int? = null
    var appVersionLimit: VersionLimit? = null
    var timezone: String? = null
    var activationPeriod: ActivationPeriod? = null
    var stopOfferOnPurchase: Boolean? = null
}

/**
 * Raw presentation fields; creative and splash are turned into Creative and Splashscreen by their
 * createFromModel factories, which give null when a field the kind needs is missing.
 */
class CampaignModelInfo {
    var creative: CreativeModel? = null
    var splash: SplashModel? = null
    var bannerPosition: String? = null
    var application: PromotedApplication? = null
    var promotedLink: String? = null
}

class PromotedApplication(val bundleId: String?)

class ProductLimit(val product: String)

class ReferrerLimit(val id: String)

/**
 * Impressions allowed over all time and per session; null is no limit.
 */
class ImpressionLimit(val global: Number? = null, val session: Number? = null)
