package com.obnenor.merge.di

import com.obnenor.merge.ads.BannerController
import org.koin.core.scope.Scope

internal object AdsControllerDefinition : Function2<Scope, j.a.b.i.a_2, BannerController> {
    override fun invoke(scope: Scope, parameters: j.a.b.i.a_2): BannerController {
        // Each of the three arguments gets its type from the BannerController parameter in the
        // same position.
        return BannerController(
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
