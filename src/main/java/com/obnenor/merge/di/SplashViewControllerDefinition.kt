package com.obnenor.merge.di

import com.obnenor.merge.common.splash.SplashViewController
import org.koin.core.scope.Scope

/**
 * Builds a SplashViewController with no dependencies, so nothing is looked up in the scope.
 */
internal object SplashViewControllerDefinition : Function2<Scope, j.a.b.i.a_2, SplashViewController> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): SplashViewController {
        return SplashViewController()
    }
}
