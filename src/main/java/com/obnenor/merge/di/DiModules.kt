/*
 * Registers the activity-scoped dependency definitions on a Koin module. Invoking AppModuleSetup
 * with a Module hands it to registerModules, which opens a single scope keyed by
 * activityQualifier() and binds each listed type to a prebuilt definition object. Koin builds a
 * scoped instance the first time it is requested from a scope and reuses it until that scope
 * closes, so each activity scope holds its own copies.
 */
package com.obnenor.merge.di

import com.obnenor.merge.ads.BannerController
import com.obnenor.merge.ads.InterController
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.splash.SplashViewController
import com.obnenor.merge.game.boosters.dialog.refill.RefillPresenter
import com.obnenor.merge.game.finish.RevivePresenter
import com.obnenor.merge.game.boosters.GoalFlyAnimator
import com.obnenor.merge.game.flight.FlyingCardAnimator
import com.obnenor.merge.game.actions.position.DimOverlayController
import com.obnenor.merge.game.increase.IncreasePresenter
import com.obnenor.merge.game.progress.popup.LevelPopupPresenter
import com.obnenor.merge.game.wheel.WheelPresenter
import com.obnenor.merge.game.GamePresenter
import com.obnenor.merge.pause.PausePresenter
import com.obnenor.merge.pause.dialog.GamePausePresenter
import com.obnenor.merge.premium.PremiumPresenter
import com.obnenor.merge.promo.BoosterPromoPresenter
import com.obnenor.merge.promo.PromoPresenter
import com.obnenor.merge.review.RateReviewPresenter
import com.obnenor.merge.settings.SettingsPresenter
import com.obnenor.merge.store.StorePresenter
import com.obnenor.merge.tutorial.TutorialManager
import com.obnenor.merge.tutorial.TutorialPresenter
import org.koin.core.module.Module

/**
 * Typed as Function1<Module, Unit>, the object matches Koin's Module.() -> Unit declaration type
 * and can be passed wherever that lambda is expected.
 */
object AppModuleSetup : Function1<Module, Unit> {
    override fun invoke(module: Module) {
        registerModules(module)
    }

    private fun registerModules(m: Module) {
        // All definitions live in the activity scope; adding one twice throws DefinitionOverrideException
        m.scope(activityQualifier()) {
            // The type argument is the lookup key, so each definition object must return an
            // instance of that type.
            scoped<SplashViewController>(definition = SplashViewControllerDefinition)
            scoped<BannerController>(definition = BannerControllerDefinition)
            scoped<InterController>(definition = InterControllerDefinition)
            scoped<GamePresenter>(definition = GamePresenterDefinition)
            scoped<PausePresenter>(definition = PausePresenterDefinition)
            scoped<SettingsPresenter>(definition = SettingsPresenterDefinition)
            scoped<PremiumPresenter>(definition = PremiumPresenterDefinition)
            scoped<TutorialPresenter>(definition = TutorialPresenterDefinition)
            scoped<StorePresenter>(definition = StorePresenterDefinition)
            // Objects named Factory are still registered with scoped, so they too give one
            // instance per scope rather than a new one per request.
            scoped<RefillPresenter>(definition = RefillPresenterFactory)
            scoped<RevivePresenter>(definition = RevivePresenterFactory)
            scoped<RateReviewPresenter>(definition = RateReviewPresenterFactory)
            scoped<IncreasePresenter>(definition = IncreasePresenterFactory)
            scoped<LevelPopupPresenter>(definition = LevelPopupPresenterFactory)
            scoped<PromoPresenter>(definition = PromoPresenterFactory)
            scoped<BoosterPromoPresenter>(definition = BoosterPromoPresenterFactory)
            scoped<WheelPresenter>(definition = WheelPresenterFactory)
            scoped<GamePausePresenter>(definition = GamePausePresenterFactory)

            // Every consumer in the same activity scope shares this instance, and a new scope gets
            // a fresh one.
            scoped<CampaignsManager>(definition = CampaignsManagerFactory)

            scoped<TutorialManager>(definition = TutorialDefinition)
            scoped<FlyingCardAnimator>(definition = FlyingCardAnimatorDefinition)
            scoped<GoalFlyAnimator>(definition = GoalFlyAnimatorDefinition)
            scoped<DimOverlayController>(definition = DimOverlayControllerDefinition)
        }
    }
}
