/*
 * Koin definition that builds a BannerController from three dependencies resolved out of whichever
 * scope invokes it, ignoring the parameters. Being internal, only code in the same Kotlin module
 * can reference it.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.ads.BannerController
import org.koin.core.scope.Scope

internal object BannerControllerDefinition : Function2<Scope, DefinitionParameters, BannerController> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BannerController {
        // Each of the three arguments gets its type from the BannerController parameter in the
        // same position.
        return BannerController(
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
