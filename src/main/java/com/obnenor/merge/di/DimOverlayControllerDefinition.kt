/*
 * Object-form Koin definition; internal, so only code in the same Kotlin module can reference it,
 * and it ignores the DefinitionParameters it receives.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.game.actions.position.DimOverlayController
import org.koin.core.scope.Scope

/**
 * Builds a DimOverlayController and takes its single dependency from the scope by type.
 */
internal object DimOverlayControllerDefinition : Function2<Scope, DefinitionParameters, DimOverlayController> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DimOverlayController {
        return DimOverlayController(
                scope.get()
        )
    }
}
