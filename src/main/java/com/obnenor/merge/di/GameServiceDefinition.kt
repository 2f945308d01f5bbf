package com.obnenor.merge.di

import com.obnenor.merge.game.boosters.GoalFlyAnimator
import org.koin.core.scope.Scope

/**
 * Builds a GoalFlyAnimator and takes its single dependency from the scope by type.
 */
internal object GameServiceDefinition : Function2<Scope, j.a.b.i.a_2, GoalFlyAnimator> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): GoalFlyAnimator {
        return GoalFlyAnimator(
                scope.get()
        )
    }
}
