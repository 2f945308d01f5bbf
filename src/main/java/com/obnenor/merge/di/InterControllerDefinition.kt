/*
 * Builds an InterController for Koin by resolving all four constructor dependencies from the given
 * scope.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.ads.InterController
import org.koin.core.scope.Scope

internal object InterControllerDefinition : Function2<Scope, DefinitionParameters, InterController> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InterController {
        // Each scope.get() takes its type from the matching constructor parameter, and the
        // definition parameters go unused.
        return InterController(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
