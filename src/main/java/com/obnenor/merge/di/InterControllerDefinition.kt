package com.obnenor.merge.di

import com.obnenor.merge.ads.InterController
import org.koin.core.scope.Scope

internal object InterControllerDefinition : Function2<Scope, j.a.b.i.a_2, InterController> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): InterController {
        // Each of the four arguments gets its type from the InterController parameter in the same
        // position.
        return InterController(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
