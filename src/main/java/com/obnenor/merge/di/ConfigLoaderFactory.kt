package com.obnenor.merge.di

import android.app.Application
import com.obnenor.merge.analytics.ConfigLoader

object ConfigLoaderFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> ConfigLoader {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): ConfigLoader {
        // ConfigLoader depends only on the Application; each call builds a new one.
        return ConfigLoader(scope.f<Application>(Application::class, null, null))
    }

}
