package com.obnenor.merge.di

import com.obnenor.merge.game.flight.FlyingCardAnimator
import org.koin.core.scope.Scope

/**
 * Builds a FlyingCardAnimator and takes its single dependency from the scope by type.
 */
internal object PlayerStatsServiceDefinition : Function2<Scope, j.a.b.i.a_2, FlyingCardAnimator> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): FlyingCardAnimator {
        return FlyingCardAnimator(
                scope.get()
        )
    }
}
