/*
 * Koin factory for DecksManager; as a single it is built on first request, either directly or
 * while BoosterManagerFactory resolves its DecksManager argument.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.decks.DecksManager

object DecksManagerFactory : (Scope, DefinitionParameters) -> DecksManager {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): DecksManager {
        // DecksManager needs RemoteConfig, which in turn needs a SessionTracker.
        return DecksManager(scope.get<RemoteConfig>(RemoteConfig::class, null, null))
    }

}
