/*
 * Koin factory registered with single in ServicesModule. Since SessionTracker is a Kotlin object,
 * the container and direct references to SessionTracker use the same instance.
 */
package com.obnenor.merge.di

import com.obnenor.core.session.SessionTracker
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SessionTrackerFactory : Function2<Scope, DefinitionParameters, SessionTracker> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SessionTracker {
        // Returns the single SessionTracker object, never a new instance per resolution.
        return SessionTracker
    }
}
