package com.obnenor.merge.di

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.game.wheel.WheelManager
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.store.billing.BillingPrefs

object StoreRepositoryFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> InAppManager {
    override fun invoke(
        scope: j.a.b.l.a_2,
        parametersHolder: j.a.b.i.a_2
    ): InAppManager {
        // Named arguments let this order differ from the constructor's. BoosterManager and
        // WheelManager are built before InAppManager, so neither can depend on an InAppManager
        // without a construction cycle.
        return InAppManager(
            storeDataStore = scope.f<BillingPrefs>(BillingPrefs::class, null, null),
            featureFlags = scope.f<RemoteConfig>(RemoteConfig::class, null, null),
            boosterManager = scope.f<BoosterManager>(BoosterManager::class, null, null),
            wheelManager = scope.f<WheelManager>(WheelManager::class, null, null),
            gamePrefs = scope.f<GamePrefs>(GamePrefs::class, null, null),
            campaignTracker = scope.f<CampaignTracker>(CampaignTracker::class, null, null),
            analyticsTracker = scope.f<AnalyticsTracker>(AnalyticsTracker::class, null, null),
            refillQueue = scope.f<RefillQueue>(RefillQueue::class, null, null)
        )
    }
}
