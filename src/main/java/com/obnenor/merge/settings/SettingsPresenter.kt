/*
 * Presenter for the settings screen. It keeps the view in step with the stored preferences and
 * premium state, and turns clicks into preference writes, analytics events, navigation or a
 * subscription campaign. Streams are subscribed in onViewCreated and collected in
 * destroyDisposables. Setters change a preference only when the value differs, which keeps view
 * echoes from being logged.
 */
package com.obnenor.merge.settings

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.prefs.GamePrefs
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class SettingsPresenter(
    private val router: AppRouter,
    private val preferences: GamePrefs,
    private val premiumController: SubscriptionController,
    private val campaignsManager: CampaignsManager,
    private val analytics: AnalyticsTracker
) : MvpPresenter<SettingsView>() {
    override fun onViewCreated() {
        super.onViewCreated()
        preferences.isSoundEnabled.asObservable()
            .subscribeBy(onNext = { view.updateSoundPrefView(it) })
            .addTo(destroyDisposables)
        preferences.isMusicEnabled.asObservable()
            .subscribeBy(onNext = { view.updateMusicPrefView(it) })
            .addTo(destroyDisposables)
        preferences.isVibroEnabled.asObservable()
            .subscribeBy(onNext = { view.updateVibroPrefView(it) })
            .addTo(destroyDisposables)

        // The current premium state is pushed first, so the switch reflects it before
        // observePremium emits anything.
        view.updateRemoveAdsPrefView(premiumController.isPremium())
        premiumController.observePremium()
            .subscribeBy(onNext = { view.updateRemoveAdsPrefView(it) })
            .addTo(destroyDisposables)
    }

    fun onBackClicked() {
        // The result is sent before exit, so the screen underneath receives whether settings was
        // opened from pause.
        router.sendResult(SettingsFragment.EXTRA_RESULT_KEY, view.fromPause)
        router.exit()
    }

    fun setMusicEnabled(enabled: Boolean) {
        // Example: the stored value is true and the stream sets the switch to true, so the
        // listener calls this with true. The values match and nothing is logged or written.
        if(preferences.isMusicEnabled.get() != enabled){
            analytics.logSettingChanged(PrefKey.MUSIC, enabled)
            preferences.isMusicEnabled.set(enabled)
        }
    }

    fun onSubscribeClicked() {
        // Nothing is changed here; the premium switch updates only through observePremium.
        campaignsManager.presentCampaign(CampaignEvent.SETTINGS_SUBSCRIPTION)
    }

    fun onRulesClicked() {
        router.openScreen(Screens.rulesScreen())
    }

    fun setSoundEnabled(enabled: Boolean) {
        if(preferences.isSoundEnabled.get() != enabled){
            analytics.logSettingChanged(PrefKey.SOUND, enabled)
            preferences.isSoundEnabled.set(enabled)
        }
    }

    fun setVibroEnabled(enabled: Boolean) {
        if(preferences.isVibroEnabled.get() != enabled){
            analytics.logSettingChanged(PrefKey.VIBRATION, enabled)
            preferences.isVibroEnabled.set(enabled)
        }
    }
}
