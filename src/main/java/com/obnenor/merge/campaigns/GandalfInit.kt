/*
 * Bridges the billing module's subscription status into the campaign manager's own state type and
 * starts the campaign setup from the Application. CampaignInitializer reaches the mapping through
 * updateSubscriptionState, both at start-up and on each status change.
 */
package com.obnenor.merge.campaigns

import android.app.Application
import com.obnenor.billing.model.SubscriptionStatus
import com.obnenor.gandalf.CampaignManager
import com.obnenor.gandalf.model.config.SubscriptionState
import org.koin.android.ext.android.get

fun SubscriptionStatus.applySubscriptionState(gandalf: CampaignManager) {
    // This when has no else branch, so a new SubscriptionState2 value will not compile until it is
    // mapped here.
    val state = when (state) {
        SubscriptionStatus.SubscriptionState2.Inactive -> SubscriptionState.INACTIVE
        SubscriptionStatus.SubscriptionState2.ActiveTrial -> SubscriptionState.ACTIVE_TRIAL
        SubscriptionStatus.SubscriptionState2.ActivePaid -> SubscriptionState.ACTIVE_PAID
        SubscriptionStatus.SubscriptionState2.ExpiredTrial -> SubscriptionState.EXPIRED_TRIAL
        SubscriptionStatus.SubscriptionState2.ExpiredPaid -> SubscriptionState.EXPIRED_PAID
    }
    gandalf.setSubscriptionState(state)
}

fun CampaignManager.updateSubscriptionState(status: SubscriptionStatus) {
    status.applySubscriptionState(this)
}

fun Application.initGandalfManager() {
    // CampaignInitializer is resolved from Koin here, so it must be registered before this runs.
    get<CampaignInitializer>().initialize()
}
