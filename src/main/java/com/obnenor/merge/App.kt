package com.obnenor.merge

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import androidx.work.Configuration
import com.obnenor.core.process.isNotMainProcess
import com.obnenor.core.session.SessionTracker
import com.obnenor.merge.analytics.initAnalytics
import com.obnenor.merge.audio.initMusicPlayer
import com.obnenor.merge.audio.initSoundPlayer
import com.obnenor.merge.campaigns.initGandalfManager
import com.obnenor.merge.realm.initRealm
import com.obnenor.merge.remoteconfig.initRemoteConfig
import com.obnenor.merge.di.initDi
import com.obnenor.merge.notifications.initDailyNotificationManager
import com.obnenor.merge.notifications.init.initOneSignal
import com.obnenor.merge.premium.subscription.initPremiumController
import com.obnenor.merge.store.initInAppManager
import com.obnenor.merge.tracking.CrashlyticsTree
import com.obnenor.merge.animation.debugEnabled
import com.obnenor.merge.tracking.initActivityTracker
import com.obnenor.merge.tracking.initSessionCounter
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger
import io.reactivex.plugins.RxJavaPlugins
import timber.log.Timber

class App : Application(), Configuration.Provider {

    /**
     * MultiDex has to be installed here, before onCreate loads any class from a secondary dex.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        // SafeDK startup hooks
        Logger.d("SafeDK|SafeDK: App> Lcom/obnenor/merge/App;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)

        // Stop early when the install is missing required splits
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            return
        }

        super.onCreate()

        // Secondary processes get no DI or SDK setup.
        if (isNotMainProcess()) {
            return
        }
        // DI comes first because later initializers such as initAnalytics resolve their objects
        // from Koin.
        initDi()
        initRxErrorHandler()
        plantLogTree()
        initAnalytics()
        initOneSignal()
        initRealm()
        SessionTracker.initialize(this)
        initSessionCounter()
        initPremiumController()
        initInAppManager()
        initRemoteConfig()
        initGandalfManager()
        initDailyNotificationManager()
        initActivityTracker()
        initMusicPlayer()
        initSoundPlayer()
    }

    // WorkManager (billing's daily check) initializes on demand from this when no manifest provider has run.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    private fun initRxErrorHandler() {

        // With a handler set, undelivered Rx errors no longer crash the app. In release builds
        // they go to Crashlytics as non-fatal reports.
        RxJavaPlugins.setErrorHandler { error ->
            if (debugEnabled) {
                Timber.e(error, "Rx unhandled error")
            } else {
                FirebaseCrashlytics.getInstance().recordException(error)
            }
        }
    }

    private fun plantLogTree() = if (debugEnabled) {
        Timber.plant(Timber.DebugTree())
    } else {
        Timber.plant(CrashlyticsTree())
    }
}
