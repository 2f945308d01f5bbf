package com.obnenor.merge.di

import com.obnenor.merge.tutorial.TutorialPresenter
import org.koin.core.scope.Scope

internal object TutorialControllerDefinition : Function2<Scope, j.a.b.i.a_2, TutorialPresenter> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): TutorialPresenter {
        // Both arguments are resolved from the scope by the type of the matching TutorialPresenter
        // parameter.
        return TutorialPresenter(
                scope.get(),
                scope.get()
        )
    }
}
