/*
 * Builds a TutorialManager for Koin from two dependencies looked up in the scope.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.tutorial.TutorialManager
import org.koin.core.scope.Scope

internal object TutorialDefinition : Function2<Scope, DefinitionParameters, TutorialManager> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TutorialManager {
        // Both arguments come only from the scope, and the passed definition parameters are
        // ignored.
        return TutorialManager(
                scope.get(),
                scope.get()
        )
    }
}
