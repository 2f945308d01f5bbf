/*
 * Typed campaigns built from CampaignModel: each Campaign subclass pairs the shared CampaignInfo
 * targeting rules with the presentation its kind needs, which is a creative, a splash, a banner
 * position or a promo destination. In-app and subscription kinds extend BaseInAppCampaign together
 * with their nested product campaigns. Each LTO variant subclasses its ordinary counterpart and
 * adds the LtoCampaign interface with an LtoContext, so code that handles an InAppCampaign,
 * SubscriptionCampaign or PromoCampaign also handles its LTO form.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.obnenor.gandalf.model.internal.ReferrerLimits
import com.obnenor.gandalf.model.internal.Splashscreen
import com.obnenor.gandalf.model.internal.SystemAlertCreative

/**
 * Gives interfaces such as LtoCampaign access to a campaign's targeting rules.
 */
interface ICampaign {
    val info: CampaignInfo
}

/**
 * The targeting rules of one campaign, read from its CampaignModel by toCampaignInfo.
 */
class CampaignInfo(
    campaignName: String,
    val subscriptionStatus: CampaignSubscriptionStatus,
    val inAppStatus: CampaignInAppStatus,
    val authorizationStatus: CampaignAuthorizationStatus,
    val events: List<Event>,
    val placements: List<String>,
    val impressionLimit: ImpressionLimit,
    val clickLimit: Number?,
    val purchaseLimits: PurchaseLimits,
    val referrerLimits: ReferrerLimits
) {
    val name: String = campaignName
}

/**
 * Subclasses take type first but call Campaign(info, type) in the opposite order.
 */
class RateReviewCampaign(type: CampaignType, info: CampaignInfo, val creative: SystemAlertCreative) : Campaign(info, type)

class NotificationCampaign(type: CampaignType, info: CampaignInfo, val creative: NotificationAlertCreative) : Campaign(info, type)

/**
 * Open so that MultiSubscriptionCampaign and LtoSubscriptionCampaign can reuse it; its creative is
 * always a CustomCreative, an app screen.
 */
open class SubscriptionCampaign(type: CampaignType, info: CampaignInfo, val creative: CustomCreative, nestedCampaigns: List<NestedCampaign>) :
    BaseInAppCampaign(type, info, nestedCampaigns)

/**
 * A subscription offer with several products (its buttonCampaigns); presented as a subscription.
 */
class MultiSubscriptionCampaign(type: CampaignType, info: CampaignInfo, creative: CustomCreative, nestedCampaigns: List<NestedCampaign>) :
    SubscriptionCampaign(type, info, creative, nestedCampaigns)

/**
 * Holds only the splash shown while loading; no creative is kept for interstitials.
 */
class InterstitialCampaign(type: CampaignType, info: CampaignInfo, splashscreen: Splashscreen) : Campaign(info, type) {
    val splash: Splashscreen = splashscreen
}

class BannerCampaign(type: CampaignType, info: CampaignInfo, val bannerPosition: String) : Campaign(info, type)

/**
 * Carries nothing beyond its type and targeting rules.
 */
class RewardedVideoCampaign(type: CampaignType, info: CampaignInfo) : Campaign(info, type)

class UnsupportedCampaign(type: CampaignType, info: CampaignInfo) : Campaign(info, type)

/**
 * Cross-promo (an app to install) and external (a link) campaigns.
 */
open class PromoCampaign(type: CampaignType, info: CampaignInfo, val creative: Creative, promo: PromoDestination) : Campaign(info, type) {
    val destination: PromoDestination = promo
}

/**
 * Open for LtoInAppCampaign; unlike subscriptions, its creative may be any Creative kind.
 */
open class InAppCampaign(type: CampaignType, info: CampaignInfo, val creative: Creative, nestedCampaigns: List<NestedCampaign>) :
    BaseInAppCampaign(type, info, nestedCampaigns)

/**
 * A limited-time offer: launched on a trigger into a free spot, it stays there until it ends.
 */
interface LtoCampaign : ICampaign {
    val ltoContext: LtoContext
    val name: String
    /**
     * Defaults to name; an implementer may override it to report the offer under another name.
     */
    val offerName: String get() = name
}

/**
 * Only ltoContext is added, so an is-check against InAppCampaign also matches this class.
 */
class LtoInAppCampaign(type: CampaignType, info: CampaignInfo, creative: Creative, nestedCampaigns: List<NestedCampaign>, override val ltoContext: LtoContext) :
    InAppCampaign(type, info, creative, nestedCampaigns), LtoCampaign

class LtoSubscriptionCampaign(type: CampaignType, info: CampaignInfo, creative: CustomCreative, nestedCampaigns: List<NestedCampaign>, override val ltoContext: LtoContext) :
    SubscriptionCampaign(type, info, creative, nestedCampaigns), LtoCampaign

class LtoPromoCampaign(type: CampaignType, info: CampaignInfo, creative: Creative, promo: PromoDestination, override val ltoContext: LtoContext) :
    PromoCampaign(type, info, creative, promo), LtoCampaign
