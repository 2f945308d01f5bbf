/*
 * Drives the wheel screen. When the view is created, it rolls a prize for the view and subscribes
 * to wheel state, caching the latest state. A spin plays a sound and starts the wheel. When it
 * finishes, the presenter logs it, consumes a free spin, applies the prize, shows the result and
 * rolls the next prize. Requesting a rewarded video replaces any pending request, and its callback
 * reports errors and logs analytics. Destroying the view cancels the ad and disposes the
 * subscription.
 */
package com.obnenor.merge.game.wheel

import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.ads.FullScreenAds
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.R
import com.obnenor.merge.ads.AdsController
import com.obnenor.merge.ads.cancelCauseToFailReason
import com.obnenor.merge.ads.errorToFailReason
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.model.AdPlacement
import com.obnenor.merge.analytics.model.AdResult
import com.obnenor.merge.analytics.model.AdTriggerScreen
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.campaigns.RewardEvent
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.prefs.increment
import com.obnenor.merge.game.GameController
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.WheelState
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.audio.SoundPlayer
import com.obnenor.merge.animation.observeOnMainThread
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class WheelPresenter(
        private val wheelManager: WheelManager,
        private val gameController: GameController,
        private val adsController: AdsController,
        private val premiumController: SubscriptionController,
        private val campaignsManager: CampaignsManager,
        private val gandalfAnalytics: CampaignTracker,
        private val soundPlayer: SoundPlayer,
        private val analytics: AnalyticsTracker,
        private val prefs: GamePrefs) : MvpPresenter<WheelView>() {

    private fun freeSpinsScreen() = AdPlacement.FREE_SPINS_POPUP

    /**
     * Rolled before the spin, so the view is set up with the outcome in advance; it is replaced
     * after every finished spin.
     */
    private var prize: WheelPrize? = null
    /**
     * Last state emitted by the manager, kept so onCanceled can push it to the view again; it
     * stays null until the first emission.
     */
    private var wheelState: WheelState? = null

    /**
     * Read once when the presenter is built, so later changes to the count do not update it.
     */
    val initialFreeSpins = wheelManager.freeSpinsCount
    private var rewardedAd: FullScreenAds? = null
    private var subscription: Disposable? = null

    /**
     * Once this has run, prize is non-null. The spin handlers rely on that, so onViewCreated must
     * come before any spin.
     */
    private fun loadWheel() {
        prize = wheelManager.rollPrize()
        view.initWheelView(prize!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rewardedAd?.cancel()
        subscription?.dispose()
    }

    override fun onViewCreated() {
        super.onViewCreated()
        loadWheel()

        // Work runs on the computation scheduler and results arrive on the main thread before the
        // view is touched; this subscription is disposed in onDestroyView, or after a premium
        // spin.
        subscription = wheelManager.observeWheelState()
                .subscribeOn(Schedulers.computation())
                .observeOnMainThread()
                .subscribeBy { wheelState = it; view.updateWheelViewState(it) }
    }

    fun onSpinClosed() {
        campaignsManager.presentCampaign(CampaignEvent.SPIN_CLOSED)
    }

    fun onSpinStart() {
        soundPlayer.playWheelSpin()
        view.startWheelSpinning()
    }

    fun onSpinFinished() {
        // prize!! throws if onViewCreated has not run, because only loadWheel assigns prize.
        analytics.logWheelSpin(AdTriggerScreen.MAIN_SCREEN, prize!!)
        soundPlayer.playPrizeWon()

        // The spin is consumed and the prize applied before the view hears of the result.
        wheelManager.consumeFreeSpin()
        gameController.applyWheelPrize(prize!!)

        if (premiumController.isPremium()) {
            // For premium users the state subscription ends here, so the view gets no further
            // state updates from it unless onViewCreated subscribes again.
            subscription?.dispose()
            view.showPrizeView(prize!!)
        } else {
            view.reportResult(prize!!)
        }

        // The next prize is rolled right away, so the view is set up again with a new outcome
        // after showing this one.
        loadWheel()
    }

    fun requestFreeSpinsVideo() {
        campaignsManager.trackCampaign(RewardEvent.FREE_SPINS_REWARD)
        // Any earlier request is cancelled with NEW_REQUEST, so only the newest request's ad is
        // kept.
        rewardedAd?.cancel(Advertizer.CancelCause.NEW_REQUEST)
        rewardedAd = adsController.requestRewardedVideo(RewardedVideoCallback())
    }

    private inner class RewardedVideoCallback : FullScreenAds.RequestCallback() {

        override fun onAddToQueue() {
            view.showLoadingProgress()
        }

        override fun onError(error: Advertizer.Error) {
            // NO_INTERNET shows the no-internet message; TIME_OUT, NO_FILL and UNKNOWN show the
            // no-video message; any other error shows nothing, but every error is still logged to
            // campaign analytics below.
            when (error) {
                Advertizer.Error.NO_INTERNET -> {
                    view.showLoadingError(R.string.no_internet_connection)
                    analytics.logRewardedVideoRequest(freeSpinsScreen(), AdResult.ERROR_NO_INTERNET)
                }
                Advertizer.Error.TIME_OUT,
                Advertizer.Error.NO_FILL,
                Advertizer.Error.UNKNOWN -> {
                    view.showLoadingError(R.string.no_video_available)
                    analytics.logRewardedVideoRequest(freeSpinsScreen(), AdResult.ERROR_NO_VIDEO)
                }
                else -> Unit
            }

            gandalfAnalytics.logImpressionFailed(CampaignType.REWARDED_VIDEO, errorToFailReason(error))
        }

        override fun onClick() {
            gandalfAnalytics.logRewardedVideoClick()
        }

        /**
         * A close with a reward shows nothing here, because the spins are granted in
         * onCompleteShown.
         */
        override fun onClosed(hasReward: Boolean) {
            if (!hasReward) {
                view.showLoadingError(R.string.no_video_ad_closed)
                analytics.logRewardedVideoRequest(freeSpinsScreen(), AdResult.ERROR_CLOSED)
            }
        }

        override fun onCompleteShown() {
            // The counter is incremented before it is read, so the logged value includes this
            // view.
            prefs.rewardsWatchCounter.increment()
            analytics.logRewardsWatched(prefs.rewardsWatchCounter.get())

            analytics.logRewardedVideoRequest(freeSpinsScreen(), AdResult.SUCCESS)
            // With no count passed, premium users get double the per-video amount; the stored
            // count change then flows back through the subscription as a new wheel state.
            wheelManager.addFreeSpins()
        }

        override fun onCanceled(cause: Advertizer.CancelCause) {
            super.onCanceled(cause)
            // After a cancel, the last cached state, if any, is sent to the view again.
            wheelState?.let { view.updateWheelViewState(it) }
            gandalfAnalytics.logImpressionFailed(CampaignType.REWARDED_VIDEO, cancelCauseToFailReason(cause))
        }
    }

}
