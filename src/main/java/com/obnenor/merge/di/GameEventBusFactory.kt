package com.obnenor.merge.di

import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.decks.DecksManager

object GameEventBusFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> DecksManager {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): DecksManager {
        // DecksManager needs RemoteConfig, which in turn needs a SessionTracker.
        return DecksManager(scope.f<RemoteConfig>(RemoteConfig::class, null, null))
    }

}
