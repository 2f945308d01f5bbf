/*
 * Finds an impression's child campaign by id, giving the first match or null. Also builds a
 * "name-rawValue" key per source type.
 */
@file:JvmName("CampaignImpressionKt")

package com.obnenor.gandalf.model

fun CampaignImpression.childCampaign(id: String?): ChildCampaign? = childCampaigns?.firstOrNull { it.id == id }

fun Campaign.campaignBySourceKey(sourceType: ImpressionSource.SourceType) = "$name-${sourceType.rawValue}"
