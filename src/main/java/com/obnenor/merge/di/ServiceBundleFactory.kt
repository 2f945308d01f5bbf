/*
 * Builds a SessionCounter for Koin from the GamePrefs, ConsentManager and SessionTracker already
 * defined in the resolving scope. The definition parameters are ignored, and a missing dependency
 * makes the get call fail.
 */
package com.obnenor.merge.di

import com.obnenor.merge.tracking.SessionCounter
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.session.SessionTracker
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ServiceBundleFactory : Function2<Scope, DefinitionParameters, SessionCounter> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SessionCounter {
        return SessionCounter(
            scope.get<GamePrefs>(),
            scope.get<ConsentManager>(),
            scope.get<SessionTracker>()
        )
    }
}
