/*
 * Maps each booster type to the ad placement used when requesting its reward, its reward campaign
 * event and its subscription campaign event; each when has no else, so a new booster type does not
 * compile until all three cover it.
 */
package com.obnenor.merge.game.actions.boosters

import com.obnenor.merge.analytics.model.AdPlacement
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.RewardEvent

fun BoosterType.rewardRequestSource(): AdPlacement =
    when (this) {
        BoosterType.UNDO_BOOSTER -> AdPlacement.UNDO_BOOSTER
        BoosterType.SEE_NEXT_BOOSTER -> AdPlacement.SEE_NEXT_BOOSTER
    }

fun BoosterType.rewardedCampaignEvent(): RewardEvent =
    when (this) {
        BoosterType.UNDO_BOOSTER -> RewardEvent.UNDO_REWARD
        BoosterType.SEE_NEXT_BOOSTER -> RewardEvent.SEE_NEXT_REWARD
    }

fun BoosterType.subscriptionCampaignEvent(): CampaignEvent =
    when (this) {
        BoosterType.UNDO_BOOSTER -> CampaignEvent.UNDO_SUBSCRIPTION
        BoosterType.SEE_NEXT_BOOSTER -> CampaignEvent.SEE_NEXT_SUBSCRIPTION
    }
