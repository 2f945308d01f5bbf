/*
 * Decides whether an impression is subject to time limits: event-sourced impressions are, and
 * placement-sourced ones are not.
 */
package com.obnenor.gandalf.campaign

import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.ImpressionSource

fun CampaignImpression.considerTimeLimits() = source.considerTimeLimits()

fun ImpressionSource.considerTimeLimits() = when (type) {
    ImpressionSource.SourceType.EVENT -> true
    ImpressionSource.SourceType.PLACEMENT -> false
}
