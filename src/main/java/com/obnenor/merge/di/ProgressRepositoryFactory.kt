package com.obnenor.merge.di

import com.obnenor.core.session.SessionTracker
import com.obnenor.merge.remoteconfig.RemoteConfig

object ProgressRepositoryFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> RemoteConfig {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): RemoteConfig {
        // RemoteConfig is built from SessionTracker alone; DecksManager, BoosterManager and others
        // request it.
        return RemoteConfig(scope.f<SessionTracker>(SessionTracker::class, null, null))
    }
}
