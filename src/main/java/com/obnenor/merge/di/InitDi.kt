/*
 * Starts the app's Koin container with all modules and declares ServicesModule, the app-wide
 * services. startKoin throws if a container is already running, so initDi must run once, before
 * any code asks Koin for a dependency.
 */
package com.obnenor.merge.di

import android.app.Application
import com.obnenor.core.consent.ConsentManager
import com.obnenor.gandalf.popup.CampaignPopup
import com.obnenor.merge.R
import com.obnenor.merge.connectivity.ConnectivityChecker
import com.obnenor.merge.game.decks.DeckHintsBuilder
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.notifications.init.NotificationsInitializer
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.ads.AdsController
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Starts Koin with every module of the app: the activity-scoped presenters and controllers
 * (AppModuleSetup), the game singletons and navigation (AppModules), prefs (CoreModule), debug
 * flags (DebugModule) and the app services below.
 */
fun Application.initDi() = startKoin {
    // Binds the Application so that the factories' scope.get<Context>() and
    // scope.get<Application>() calls resolve to it.
    androidContext(this@initDi)
    // Definitions are only recorded here; each single is built on its first request, so the order
    // of modules and entries does not set construction order.
    modules(
        module(moduleDeclaration = AppModuleSetup),
        module {
            AppModules.AppSingletonsModule.declare(this)
            AppModules.NavigationModule.declare(this)
        },
        CoreModule,
        DebugModule,
        ServicesModule
    )
}

/**
 * Every entry is a single, giving one instance per container; lambda entries resolve each get() by
 * the constructor parameter type.
 */
val ServicesModule = module {
    single { ConsentManager(get()) }
    single(definition = SessionTrackerFactory)
    // BoosterManager, WheelManager and CampaignInitializer all request SubscriptionController, so
    // they share this instance.
    single { SubscriptionController(get(), get(), get(), get(), get()) }
    single { AdsController(get(), get(), get(), get(), get(), get(), get(), get()) }
    single { ConnectivityChecker(get()) }
    single(definition = RemoteConfigFactory)
    single(definition = ActivityTrackerFactory)
    single(definition = ServiceBundleFactory)

    // analytics and campaigns
    single(definition = AnalyticsTrackerFactory)
    single(definition = FacebookManagerFactory)
    single(definition = FirebaseManagerFactory)
    single(definition = FlurryManagerFactory)
    single(definition = GandalfFactory)
    single(definition = CampaignTrackerFactory)
    single(definition = CampaignInitializerFactory)
    // CampaignPopup takes only a style resource id and nothing from the container.
    single { CampaignPopup(R.style.GandalfPopup) }

    // game services
    single(definition = BoosterManagerFactory)
    single(definition = DecksManagerFactory)
    single(definition = WheelManagerFactory)
    single(definition = InAppManagerFactory)
    single { RefillQueue() }
    single { DeckHintsBuilder(get()) }

    // audio, vibration
    single(definition = SoundPlayerFactory)
    single(definition = MusicPlayerFactory)
    single(definition = VibrationControllerFactory)

    // notifications
    single { NotificationsInitializer(get(), get()) }
    single(definition = DailyNotificationManagerFactory)
    single(definition = TimeChangedEventFactory)
    single(definition = NotificationPublisherFactory)
    single(definition = AlarmNotificationSchedulerFactory)
    single(definition = AlarmManagerFactory)

    // Only RateReviewManager is scoped: there is one instance per open scope with this qualifier
    // instead of one for the app.
    scope(activityQualifier()) {
        scoped(definition = RateReviewManagerFactory)
    }
}
