/*
 * Turns a raw CampaignModel into a typed Campaign, with one mapper for each campaign kind. Each
 * mapper checks that the data its kind needs is present: a splash, a banner position, a bundle id,
 * a promoted link, or a creative of a specific subclass. If that data is missing, the mapper
 * returns an UnsupportedCampaign with type UNSUPPORTED, which still carries the shared
 * CampaignInfo. Every mapper relies on toCampaignInfo and toCreative, and toCampaignInfo in turn
 * uses toPurchaseLimits and toReferrerLimits. The LTO variants also attach an LtoContext built by
 * toLtoContext.
 */
package com.obnenor.gandalf.utils.extensions

import com.obnenor.gandalf.model.BannerCampaign
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignAuthorizationStatus
import com.obnenor.gandalf.model.CampaignInAppStatus
import com.obnenor.gandalf.model.CampaignInfo
import com.obnenor.gandalf.model.CampaignModel
import com.obnenor.gandalf.model.CampaignSubscriptionStatus
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InterstitialCampaign
import com.obnenor.gandalf.model.LtoContext
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.LtoPromoCampaign
import com.obnenor.gandalf.model.LtoSubscriptionCampaign
import com.obnenor.gandalf.model.MultiSubscriptionCampaign
import com.obnenor.gandalf.model.NotificationCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoLink
import com.obnenor.gandalf.model.RateReviewCampaign
import com.obnenor.gandalf.model.SubscriptionCampaign
import com.obnenor.gandalf.model.UnsupportedCampaign
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.CustomCreative
import com.obnenor.gandalf.model.internal.NotificationAlertCreative
import com.obnenor.gandalf.model.internal.PurchaseLimits
import com.obnenor.gandalf.model.internal.ReferrerLimits
import com.obnenor.gandalf.model.internal.Splashscreen
import com.obnenor.gandalf.model.internal.SystemAlertCreative

/**
 * Null statuses become UNSUPPORTED instead of staying null. Events, placements and impression and
 * click limits pass through unchanged, and the purchase and referrer lists are reduced to sets by
 * the helpers at the end of the file.
 */
internal fun CampaignModel.toCampaignInfo(): CampaignInfo {
    return CampaignInfo(
        campaignName = name,
        subscriptionStatus = subscriptionStatus ?: CampaignSubscriptionStatus.UNSUPPORTED,
        inAppStatus = inAppStatus ?: CampaignInAppStatus.UNSUPPORTED,
        authorizationStatus = authorizationStatus ?: CampaignAuthorizationStatus.UNSUPPORTED,
        events = events,
        placements = placements,
        impressionLimit = impressionLimit,
        clickLimit = clickLimit,
        purchaseLimits = toPurchaseLimits(),
        referrerLimits = toReferrerLimits(),
    )
}

/**
 * Returns null when info or its creative is absent. Otherwise the concrete Creative subtype
 * produced by Creative.createFromModel decides which mappers below accept the campaign.
 */
internal fun CampaignModel.toCreative(): Creative? {
    return this.info?.creative?.let { creative -> Creative.createFromModel(creative) }
}

internal fun CampaignModel.toInterstitialCampaign(): Campaign {
    // A missing info or splash leaves this null, which selects the unsupported branch.
    val splashscreen = this.info?.splash?.let { splash -> Splashscreen.createFromModel(splash) }
    return when {
        // type is force-unwrapped only in the success branch, so a model with a splash but no type
        // throws NullPointerException instead of becoming unsupported.
        splashscreen != null -> InterstitialCampaign(type = this.type!!, info = toCampaignInfo(), splashscreen = splashscreen)
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toBannerCampaign(): Campaign {
    val bannerPosition = this.info?.bannerPosition
    return when {
        bannerPosition != null -> BannerCampaign(type = this.type!!, info = toCampaignInfo(), bannerPosition = bannerPosition)
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toCrossPromoCampaign(): Campaign {
    val bundleId = info?.application?.bundleId
    return when {
        // Both the bundle id and a creative are required. toCreative runs once in the condition
        // and again for the argument, and the !! relies on the second call again giving a non-null
        // result.
        bundleId != null && toCreative() != null -> PromoCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = toCreative()!!,
            promo = PromoApp(appBundleId = bundleId)
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toExternalCampaign(): Campaign {
    val promotedLink = info?.promotedLink
    return when {
        // This has the same shape as the cross-promo mapper, but the promo is a PromoLink built
        // from info.promotedLink instead of an app bundle id.
        promotedLink != null && toCreative() != null -> PromoCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = toCreative()!!,
            promo = PromoLink(linkUrl = promotedLink)
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toInAppCampaign(): Campaign {
    // Any non-null creative subtype is accepted here, unlike the subscription, notification and
    // rate-review mappers, which require one specific subclass.
    return when (toCreative() != null) {
        true -> InAppCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = toCreative()!!,
            nestedCampaigns = this.nestedCampaigns.orEmpty()
        )
        false -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toSubscriptionCampaign(): Campaign {
    // Binding the creative in the when subject lets the smart cast supply a CustomCreative without
    // a second toCreative call. A non-null creative of any other subtype still maps to
    // UnsupportedCampaign.
    return when (val creative = toCreative()) {
        is CustomCreative -> SubscriptionCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = creative,
            nestedCampaigns = this.nestedCampaigns.orEmpty()
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toMultiSubscriptionCampaign(): Campaign {
    // This mirrors toSubscriptionCampaign, but nestedCampaigns is filled from buttonCampaigns. A
    // null list becomes empty.
    return when (val creative = toCreative()) {
        is CustomCreative -> MultiSubscriptionCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = creative,
            nestedCampaigns = this.buttonCampaigns.orEmpty()
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toNotificationCampaign(): Campaign {
    // Only a NotificationAlertCreative is accepted, and any other creative or a missing one yields
    // UnsupportedCampaign.
    return when (val creative = toCreative()) {
        is NotificationAlertCreative -> NotificationCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = creative
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toRateReviewCampaign(): Campaign {
    // Only a SystemAlertCreative is accepted, and any other creative or a missing one yields
    // UnsupportedCampaign.
    return when (val creative = toCreative()) {
        is SystemAlertCreative -> RateReviewCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = creative
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

// Minute-based values from the model are converted to milliseconds.
internal fun CampaignModel.toLtoContext(): LtoContext {
    // ltoTag is force-unwrapped, and this runs only inside the success branches of the LTO
    // mappers, so a missing tag throws there instead of producing UnsupportedCampaign. For
    // durations, 90 minutes gives 5,400,000 ms and null gives 0. finishAt is passed through
    // without conversion as finishAtSec.
    return LtoContext(
        triggers = this.triggers.orEmpty(),
        spot = this.spots.orEmpty(),
        ltoTag = this.ltoTag!!,
        badgeSpec = this.ltoBadge?.info,
        durationMillis = (this.durationMinutes ?: 0) * 60_000L,
        startsAt = this.startsAt,
        endsAt = this.endsAt,
        delayMillis = (this.delayMinutes ?: 0) * 60_000L,
        activationLimit = this.activationLimit,
        appVersionLimit = this.appVersionLimit,
        finishAtSec = this.finishAt,
        userTimezone = this.timezone,
        activationPeriod = this.activationPeriod,
        stopOnPurchase = this.stopOfferOnPurchase
    )
}

internal fun CampaignModel.toLtoInAppCampaign(): Campaign {
    return when (toCreative() != null) {
        // The LtoContext is built only after the creative check passes, so a model with no
        // creative never reaches the ltoTag unwrap.
        true -> LtoInAppCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = toCreative()!!,
            nestedCampaigns = this.nestedCampaigns.orEmpty(),
            ltoContext = this.toLtoContext()
        )
        false -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toLtoCrossPromoCampaign(): Campaign {
    val bundleId = info?.application?.bundleId
    return when {
        // This is the LTO counterpart of toCrossPromoCampaign, with the same bundle-id and
        // creative requirements plus an attached LtoContext.
        bundleId != null && toCreative() != null -> LtoPromoCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = toCreative()!!,
            promo = PromoApp(appBundleId = bundleId),
            ltoContext = this.toLtoContext()
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toLtoExternalCampaign(): Campaign {
    val promotedLink = info?.promotedLink
    return when {
        // This is the LTO counterpart of toExternalCampaign, requiring a promoted link and a
        // creative before an LtoContext is built.
        promotedLink != null && toCreative() != null -> LtoPromoCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = toCreative()!!,
            promo = PromoLink(linkUrl = promotedLink),
            ltoContext = this.toLtoContext()
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toLtoSubscriptionCampaign(): Campaign {
    // As in toSubscriptionCampaign, only a CustomCreative is accepted. The LtoContext is evaluated
    // only in that branch.
    return when (val creative = toCreative()) {
        is CustomCreative -> LtoSubscriptionCampaign(
            type = this.type!!,
            info = toCampaignInfo(),
            creative = creative,
            nestedCampaigns = this.nestedCampaigns.orEmpty(),
            ltoContext = this.toLtoContext()
        )
        else -> UnsupportedCampaign(type = CampaignType.UNSUPPORTED, info = toCampaignInfo())
    }
}

internal fun CampaignModel.toPurchaseLimits(): PurchaseLimits {
    // Each of the four lists is mapped to its product values and deduplicated into a set, so
    // products [a, a, b] give {a, b}. A null list gives an empty set, never null.
    return PurchaseLimits(
        excludeIfAllPurchased = this.excludeIfAllPurchased?.map { it.product }?.toSet().orEmpty(),
        excludeIfAnyPurchased = this.excludeIfAnyPurchased?.map { it.product }?.toSet().orEmpty(),
        includeIfAllPurchased = this.includeIfAllPurchased?.map { it.product }?.toSet().orEmpty(),
        includeIfAnyPurchased = this.includeIfAnyPurchased?.map { it.product }?.toSet().orEmpty(),
    )
}

internal fun CampaignModel.toReferrerLimits(): ReferrerLimits {
    // Referrer entries are reduced to their ids as sets, and a null list becomes an empty set.
    return ReferrerLimits(
        includedReferrersIds = this.includeReferrerIds?.map { it.id }?.toSet().orEmpty(),
        excludedReferrersIds = this.excludeReferrerIds?.map { it.id }?.toSet().orEmpty(),
    )
}
