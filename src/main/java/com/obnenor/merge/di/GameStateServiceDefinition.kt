package com.obnenor.merge.di

import com.obnenor.merge.game.actions.position.DimOverlayController
import org.koin.core.scope.Scope

/**
 * Builds a DimOverlayController and takes its single dependency from the scope by type.
 */
internal object GameStateServiceDefinition : Function2<Scope, j.a.b.i.a_2, DimOverlayController> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): DimOverlayController {
        return DimOverlayController(
                scope.get()
        )
    }
}
