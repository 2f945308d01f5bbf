/*
 * Sealed root of the campaign hierarchy, plus a factory that turns a parsed CampaignModel into the
 * matching subclass. createFromModel branches on model.type and hands most cases to extension
 * converters. Rewarded-video and unsupported campaigns are built directly from the shared
 * CampaignInfo. Every subclass exposes the info's name and may override childCampaigns, whose base
 * getter reads a private list.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.utils.extensions.toBannerCampaign
import com.obnenor.gandalf.utils.extensions.toCampaignInfo
import com.obnenor.gandalf.utils.extensions.toCrossPromoCampaign
import com.obnenor.gandalf.utils.extensions.toExternalCampaign
import com.obnenor.gandalf.utils.extensions.toInAppCampaign
import com.obnenor.gandalf.utils.extensions.toInterstitialCampaign
import com.obnenor.gandalf.utils.extensions.toLtoCrossPromoCampaign
import com.obnenor.gandalf.utils.extensions.toLtoExternalCampaign
import com.obnenor.gandalf.utils.extensions.toLtoInAppCampaign
import com.obnenor.gandalf.utils.extensions.toLtoSubscriptionCampaign
import com.obnenor.gandalf.utils.extensions.toMultiSubscriptionCampaign
import com.obnenor.gandalf.utils.extensions.toNotificationCampaign
import com.obnenor.gandalf.utils.extensions.toRateReviewCampaign
import com.obnenor.gandalf.utils.extensions.toSubscriptionCampaign

sealed class Campaign(override val info: CampaignInfo, val type: CampaignType): ICampaign {
    companion object {
        /**
         * A null type falls back to UnsupportedCampaign tagged UNSUPPORTED, so every parsed model
         * yields a Campaign and the when needs no else branch.
         */
        fun createFromModel(model: CampaignModel): Campaign {
            return when (model.type) {
                CampaignType.RATE_REVIEW -> model.toRateReviewCampaign()
                CampaignType.NOTIFICATION -> model.toNotificationCampaign()
                CampaignType.SUBSCRIPTION -> model.toSubscriptionCampaign()
                CampaignType.MULTI_SUBSCRIPTION -> model.toMultiSubscriptionCampaign()
                CampaignType.INTERSTITIAL -> model.toInterstitialCampaign()
                CampaignType.BANNER -> model.toBannerCampaign()
                // In this branch model.type has matched REWARDED_VIDEO, so !! only narrows it to a
                // non-null CampaignType.
                CampaignType.REWARDED_VIDEO -> RewardedVideoCampaign(model.type!!, model.toCampaignInfo())
                CampaignType.CROSS_PROMO -> model.toCrossPromoCampaign()
                CampaignType.EXTERNAL -> model.toExternalCampaign()
                CampaignType.INAPP -> model.toInAppCampaign()
                CampaignType.LTO_INAPP -> model.toLtoInAppCampaign()
                CampaignType.LTO_SUBSCRIPTION -> model.toLtoSubscriptionCampaign()
                CampaignType.LTO_EXTERNAL -> model.toLtoExternalCampaign()
                CampaignType.LTO_CROSS_PROMO -> model.toLtoCrossPromoCampaign()
                // An explicit UNSUPPORTED type and a missing type produce the same result.
                CampaignType.UNSUPPORTED -> UnsupportedCampaign(
                    CampaignType.UNSUPPORTED, model.toCampaignInfo()
                )
                null -> UnsupportedCampaign(CampaignType.UNSUPPORTED, model.toCampaignInfo());
            }
        }
    }

    val name: String
        get() = info.name

    private var childCampaignList: List<ChildCampaign>? = null
    /**
     * Subclasses such as BaseInAppCampaign override this getter to derive their children. The base
     * version returns childCampaignList.
     */
    internal open val childCampaigns: List<ChildCampaign>? get() = childCampaignList
}
