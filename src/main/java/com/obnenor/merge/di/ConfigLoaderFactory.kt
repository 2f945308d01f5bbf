package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.app.Application
import com.obnenor.merge.analytics.ConfigLoader

internal object ConfigLoaderFactory : (Scope, DefinitionParameters) -> ConfigLoader {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): ConfigLoader {
        // ConfigLoader depends only on the Application; each call builds a new one.
        return ConfigLoader(scope.get<Application>(Application::class, null, null))
    }

}
