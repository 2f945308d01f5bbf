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

val RefillBoosterFactory = { s: Scope, _: DefinitionParameters ->
    RefillPresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val FinishControllerFactory = { s: Scope, _: DefinitionParameters ->
    RevivePresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val ReviewFlowFactory = { s: Scope, _: DefinitionParameters -> RateReviewPresenter(s.get(), s.get(), s.get()) }

val IncreaseControllerFactory = { s: Scope, _: DefinitionParameters ->
    IncreasePresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val ProgressPopupFactory = { s: Scope, _: DefinitionParameters ->
    LevelPopupPresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val PromoOfferFactory = { s: Scope, _: DefinitionParameters -> PromoPresenter(s.get(), s.get(), s.get()) }

val PromoStoreFactory = { s: Scope, _: DefinitionParameters -> BoosterPromoPresenter(s.get(), s.get(), s.get()) }

val WheelControllerFactory = { s: Scope, _: DefinitionParameters ->
    WheelPresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val PauseDialogFactory = { s: Scope, _: DefinitionParameters ->
    GamePausePresenter(s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get())
}

val CampaignsManagerFactory = { s: Scope, _: DefinitionParameters ->
    CampaignsManager(
        s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get(),
        s.get(), s.get(), s.get(), s.get(), s.get(), s.get(), s.get()
    )
}
