package com.obnenor.merge.di

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.realm.SnapshotStore
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.booster.BoosterPrefs
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.premium.subscription.SubscriptionController

object GameBoardControllerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> BoosterManager {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): BoosterManager {

        // BoosterManager takes six dependencies, including DecksManager and AnalyticsTracker,
        // which are built from further dependencies, so all of them exist before it. Positional
        // order must match the constructor.
        return BoosterManager(
            scope.f<BoosterPrefs>(BoosterPrefs::class, null, null),
            scope.f<RemoteConfig>(RemoteConfig::class, null, null),
            scope.f<SubscriptionController>(SubscriptionController::class, null, null),
            scope.f<SnapshotStore>(SnapshotStore::class, null, null),
            scope.f<DecksManager>(DecksManager::class, null, null),
            scope.f<AnalyticsTracker>(AnalyticsTracker::class, null, null)
        )
    }

}
