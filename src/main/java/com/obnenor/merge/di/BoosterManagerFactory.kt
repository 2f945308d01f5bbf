/*
 * Koin factory for BoosterManager, registered with single in ServicesModule, so the six lookups
 * run once, on the first request for BoosterManager. Each lookup names its class and passes no
 * qualifier and no parameters, so it binds the unqualified default definition of that type.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.realm.SnapshotStore
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.booster.BoosterPrefs
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.premium.subscription.SubscriptionController

/**
 * Implements the Koin definition function type directly, so the object itself can be passed as
 * single(definition = ...).
 */
object BoosterManagerFactory : (Scope, DefinitionParameters) -> BoosterManager {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): BoosterManager {

        // BoosterManager takes six dependencies, including DecksManager and AnalyticsTracker,
        // which are built from further dependencies, so all of them exist before it. Positional
        // order must match the constructor.
        return BoosterManager(
            scope.get<BoosterPrefs>(BoosterPrefs::class, null, null),
            scope.get<RemoteConfig>(RemoteConfig::class, null, null),
            scope.get<SubscriptionController>(SubscriptionController::class, null, null),
            scope.get<SnapshotStore>(SnapshotStore::class, null, null),
            scope.get<DecksManager>(DecksManager::class, null, null),
            scope.get<AnalyticsTracker>(AnalyticsTracker::class, null, null)
        )
    }

}
