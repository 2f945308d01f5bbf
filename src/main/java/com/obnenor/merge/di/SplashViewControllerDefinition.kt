/*
 * Gives Koin a factory that creates a new SplashViewController on every call and uses neither the
 * scope nor the parameters.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import com.obnenor.merge.common.splash.SplashViewController
import org.koin.core.scope.Scope

internal object SplashViewControllerDefinition : Function2<Scope, DefinitionParameters, SplashViewController> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SplashViewController {
        return SplashViewController()
    }
}
