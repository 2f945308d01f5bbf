/*
 * Pairs a shown campaign impression with the timestamp recorded for it.
 */
package com.obnenor.gandalf.campaign

import com.obnenor.gandalf.model.CampaignImpression

data class PresentedCampaignImpression(
  val impression: CampaignImpression,
  val timestamp: Long
)
