package com.obnenor.merge.di

import com.obnenor.merge.tutorial.TutorialManager
import org.koin.core.scope.Scope

internal object TutorialDefinition : Function2<Scope, j.a.b.i.a_2, TutorialManager> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): TutorialManager {
        // Both arguments are resolved from the scope by the type of the matching TutorialManager
        // constructor parameter.
        return TutorialManager(
                scope.get(),
                scope.get()
        )
    }
}
