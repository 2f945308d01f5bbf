/*
 * Converts campaign-side enums into the store and premium types and classifies campaign events.
 * All four are stateless extensions. The two store mappings use exhaustive whens, so a new
 * constant stops compilation until it is mapped. The two event lookups fall back through else, so
 * a new CampaignEvent quietly gives false or UNDEFINED.
 */
package com.obnenor.merge.campaigns

import com.obnenor.merge.campaigns.model.InAppContextItemType
import com.obnenor.merge.campaigns.model.InAppContextType
import com.obnenor.merge.premium.subscription.PremiumSource
import com.obnenor.merge.store.model.BoosterType
import com.obnenor.merge.store.model.ProductType

/**
 * The when has no else, so adding an item type will not compile until it is mapped here.
 */
fun InAppContextItemType.toStoreItemType(): BoosterType {
    // InAppContextItemType has exactly these four constants, so the mix and no-ads products are
    // reachable only through toStoreType; for example, SPIN gives BoosterType.SPIN.
    return when (this) {
        InAppContextItemType.DELETE -> BoosterType.DELETE
        InAppContextItemType.SWAP -> BoosterType.SWAP
        InAppContextItemType.UNDO -> BoosterType.UNDO
        InAppContextItemType.SPIN -> BoosterType.SPIN
    }
}

/**
 * Each context type maps one-to-one to the product type of the same name. With no else, a new
 * context type must be added here before it compiles.
 */
fun InAppContextType.toStoreType(): ProductType {
    return when (this) {
        InAppContextType.DELETE -> ProductType.DELETE
        InAppContextType.SWAP -> ProductType.SWAP
        InAppContextType.UNDO -> ProductType.UNDO
        InAppContextType.SPIN -> ProductType.SPIN
        InAppContextType.MIX_MINI -> ProductType.MIX_MINI
        InAppContextType.MIX_MEDIUM -> ProductType.MIX_MEDIUM
        InAppContextType.MIX_LARGE -> ProductType.MIX_LARGE
        InAppContextType.PROMO_MIX -> ProductType.PROMO_MIX
        InAppContextType.NO_ADS -> ProductType.NO_ADS
    }
}

/**
 * True only for the listed in-app button and booster-over events. The else makes every other event
 * false, including ones added later.
 */
fun CampaignEvent.isBoosterEvent(): Boolean {
    // Example: SWAP_BOOSTER_OVER gives true, while UNDO_SUBSCRIPTION gives false because it is not
    // listed.
    return when (this) {
        CampaignEvent.UNDO_INAPP,
        CampaignEvent.DELETE_INAPP,
        CampaignEvent.SWAP_INAPP,
        CampaignEvent.GRANNY_INAPP,
        CampaignEvent.UNDO_BOOSTER_OVER,
        CampaignEvent.DELETE_BOOSTER_OVER,
        CampaignEvent.SWAP_BOOSTER_OVER,
        -> true
        else -> false
    }
}

/**
 * Only events that open the subscription offer have a source. The else sends all others, and any
 * new event, to UNDEFINED instead of failing to compile.
 */
val CampaignEvent.subscriptionSource: PremiumSource
    get() = when (this) {
        // Names differ across the enums; for example, GDPR_CONSENT_GIVEN maps to GDPR_GRANTED. A
        // booster event such as UNDO_INAPP yields UNDEFINED, since only UNDO_SUBSCRIPTION maps to
        // UNDO_BOOSTER.
        CampaignEvent.SESSION_START -> PremiumSource.SESSION_START
        CampaignEvent.GDPR_CONSENT_GIVEN -> PremiumSource.GDPR_GRANTED
        CampaignEvent.TUTORIAL_COMPLETE -> PremiumSource.TUTORIAL_COMPLETE
        CampaignEvent.SETTINGS_SUBSCRIPTION -> PremiumSource.SETTINGS
        CampaignEvent.UNDO_SUBSCRIPTION -> PremiumSource.UNDO_BOOSTER
        CampaignEvent.SEE_NEXT_SUBSCRIPTION -> PremiumSource.SEE_NEXT_BOOSTER
        CampaignEvent.SHOP_SUBSCRIPTION -> PremiumSource.SHOP_SCREEN
        else -> PremiumSource.UNDEFINED
    }
