/*
 * Object-form Koin definition for GoalFlyAnimator, visible only within this Kotlin module; the
 * DefinitionParameters it is given go unread.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.game.boosters.GoalFlyAnimator
import org.koin.core.scope.Scope

/**
 * Builds a GoalFlyAnimator and takes its single dependency from the scope by type.
 */
internal object GoalFlyAnimatorDefinition : Function2<Scope, DefinitionParameters, GoalFlyAnimator> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GoalFlyAnimator {
        return GoalFlyAnimator(
                scope.get()
        )
    }
}
