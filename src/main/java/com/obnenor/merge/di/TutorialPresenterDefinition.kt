/*
 * Object-form Koin definition for TutorialPresenter, internal to this Kotlin module. It reads
 * nothing from its DefinitionParameters, and a missing definition for either argument fails when
 * invoked.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.tutorial.TutorialPresenter
import org.koin.core.scope.Scope

internal object TutorialPresenterDefinition : Function2<Scope, DefinitionParameters, TutorialPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TutorialPresenter {
        // Both arguments are resolved from the scope by the type of the matching TutorialPresenter
        // parameter.
        return TutorialPresenter(
                scope.get(),
                scope.get()
        )
    }
}
