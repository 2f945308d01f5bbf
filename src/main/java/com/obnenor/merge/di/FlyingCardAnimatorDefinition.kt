/*
 * Object-form Koin definition, internal to this Kotlin module; the DefinitionParameters argument
 * is ignored, so callers cannot supply the dependency themselves.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.game.flight.FlyingCardAnimator
import org.koin.core.scope.Scope

/**
 * Builds a FlyingCardAnimator and takes its single dependency from the scope by type.
 */
internal object FlyingCardAnimatorDefinition : Function2<Scope, DefinitionParameters, FlyingCardAnimator> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FlyingCardAnimator {
        return FlyingCardAnimator(
                scope.get()
        )
    }
}
