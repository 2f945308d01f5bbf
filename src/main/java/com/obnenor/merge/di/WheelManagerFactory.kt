/*
 * Koin factory for WheelManager, registered with single in ServicesModule. Its RemoteConfig and
 * SubscriptionController are the same single instances BoosterManager receives. Each lookup names
 * its class and passes no qualifier or parameters, so it binds the default definition.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.wheel.WheelManager
import com.obnenor.merge.game.wheel.prefs.WheelPrefs
import com.obnenor.merge.premium.subscription.SubscriptionController

object WheelManagerFactory : (Scope, DefinitionParameters) -> WheelManager {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): WheelManager {

        // WheelManager needs WheelPrefs, RemoteConfig and SubscriptionController, and must be
        // constructible before InAppManager, which takes it as an argument.
        return WheelManager(
            scope.get<WheelPrefs>(WheelPrefs::class, null, null),
            scope.get<RemoteConfig>(RemoteConfig::class, null, null),
            scope.get<SubscriptionController>(SubscriptionController::class, null, null),
        )
    }

}
