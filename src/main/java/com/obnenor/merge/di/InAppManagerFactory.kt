/*
 * Koin factory for InAppManager, registered with single in ServicesModule. Building it pulls in
 * much of that module: BoosterManager (and through it DecksManager and RemoteConfig),
 * WheelManager, CampaignTracker, AnalyticsTracker, RefillQueue and the billing and game prefs.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.game.wheel.WheelManager
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.store.billing.BillingPrefs

/**
 * The argument names, such as gandalfAnalytics and refillAnimationController, are the
 * constructor's, bound here to a CampaignTracker and a RefillQueue. Renaming a constructor
 * parameter therefore breaks this call at compile time.
 */
object InAppManagerFactory : (Scope, DefinitionParameters) -> InAppManager {
    override fun invoke(
        scope: Scope,
        parametersHolder: DefinitionParameters
    ): InAppManager {
        // Named arguments let this order differ from the constructor's. BoosterManager and
        // WheelManager are built before InAppManager, so neither can depend on an InAppManager
        // without a construction cycle.
        return InAppManager(
            billingPrefs = scope.get<BillingPrefs>(BillingPrefs::class, null, null),
            remoteConfig = scope.get<RemoteConfig>(RemoteConfig::class, null, null),
            boostersManager = scope.get<BoosterManager>(BoosterManager::class, null, null),
            wheelManager = scope.get<WheelManager>(WheelManager::class, null, null),
            generalPrefs = scope.get<GamePrefs>(GamePrefs::class, null, null),
            gandalfAnalytics = scope.get<CampaignTracker>(CampaignTracker::class, null, null),
            analytics = scope.get<AnalyticsTracker>(AnalyticsTracker::class, null, null),
            refillAnimationController = scope.get<RefillQueue>(RefillQueue::class, null, null)
        )
    }
}
