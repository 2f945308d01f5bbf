/*
 * Koin factory for RemoteConfig, registered with single, so DecksManager, BoosterManager,
 * WheelManager and InAppManager all share one instance.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.core.session.SessionTracker
import com.obnenor.merge.remoteconfig.RemoteConfig

object RemoteConfigFactory : (Scope, DefinitionParameters) -> RemoteConfig {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): RemoteConfig {
        // RemoteConfig is built from SessionTracker alone; DecksManager, BoosterManager and others
        // request it.
        return RemoteConfig(scope.get<SessionTracker>(SessionTracker::class, null, null))
    }
}
