/*
 * Koin-shaped definition lambdas that ignore their DefinitionParameters, which are bound to _, and
 * resolve every argument from the scope they are invoked with. Argument counts range from three to
 * fifteen and must match the constructor's parameters, or the call fails to compile. A type
 * without a definition fails only at runtime.
 */
package com.obnenor.merge.di

import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.game.boosters.dialog.refill.RefillPresenter
import com.obnenor.merge.game.finish.RevivePresenter
import com.obnenor.merge.game.increase.IncreasePresenter
import com.obnenor.merge.game.progress.popup.LevelPopupPresenter
import com.obnenor.merge.game.wheel.WheelPresenter
import com.obnenor.merge.pause.dialog.GamePausePresenter
import com.obnenor.merge.promo.BoosterPromoPresenter
import com.obnenor.merge.promo.PromoPresenter
import com.obnenor.merge.review.RateReviewPresenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/*
 * The activity-scoped definitions AppModuleSetup registers; each argument resolves by the type of
 * the constructor parameter in its place.
 */

val RefillPresenterFactory = { s: Scope, _: DefinitionParameters ->
    RefillPresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

/**
 * RevivePresenter takes eleven arguments, the most of any presenter in this file.
 */
val RevivePresenterFactory = { s: Scope, _: DefinitionParameters ->
    RevivePresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

/**
 * RateReviewPresenter, PromoPresenter and BoosterPromoPresenter each take three.
 */
val RateReviewPresenterFactory = { s: Scope, _: DefinitionParameters -> RateReviewPresenter(s.get(), s.get(), s.get()) }

val IncreasePresenterFactory = { s: Scope, _: DefinitionParameters ->
    IncreasePresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val LevelPopupPresenterFactory = { s: Scope, _: DefinitionParameters ->
    LevelPopupPresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val PromoPresenterFactory = { s: Scope, _: DefinitionParameters -> PromoPresenter(s.get(), s.get(), s.get()) }

val BoosterPromoPresenterFactory = { s: Scope, _: DefinitionParameters -> BoosterPromoPresenter(s.get(), s.get(), s.get()) }

val WheelPresenterFactory = { s: Scope, _: DefinitionParameters ->
    WheelPresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val GamePausePresenterFactory = { s: Scope, _: DefinitionParameters ->
    GamePausePresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

/**
 * CampaignsManager has the most dependencies here, fifteen; a new constructor parameter means
 * another s.get() in this call.
 */
val CampaignsManagerFactory = { s: Scope, _: DefinitionParameters ->
    CampaignsManager(
        s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(),
        s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get()
    )
}
