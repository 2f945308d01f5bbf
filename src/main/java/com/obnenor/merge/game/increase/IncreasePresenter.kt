/*
 * Handles the prize-multiplying popup: each watch tap requests a rewarded video, and the prize is
 * applied only after the video reports a complete view. Progress of the ad arrives through
 * RewardedVideoCallback. That callback moves the view between loading, error and complete states
 * and logs each outcome to analytics and the campaign tracker. rewardAds holds the one pending
 * request, which is cancelled on a new request or when the view is destroyed.
 */
package com.obnenor.merge.game.increase

import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.ads.FullScreenAds
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.ads.AdsController
import com.obnenor.merge.ads.cancelCauseToFailReason
import com.obnenor.merge.ads.errorToFailReason
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.model.AdPlacement
import com.obnenor.merge.analytics.model.AdResult
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.campaigns.RewardEvent
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.prefs.increment
import com.obnenor.merge.game.GameController
import com.obnenor.merge.game.R
import com.obnenor.merge.premium.subscription.SubscriptionController
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.addTo

class IncreasePresenter(
        private val gameController: GameController,
        private val adsController: AdsController,
        private val campaignsManager: CampaignsManager,
        private val gandalfAnalytics: CampaignTracker,
        private val analytics: AnalyticsTracker,
        private val premiumController: SubscriptionController,
        private val prefs: GamePrefs
) : MvpPresenter<IncreaseView>() {

    /**
     * Holds at most one live request; loadRewardedVideo replaces it and onDestroyView cancels it,
     * so the request does not outlive the view.
     */
    private var rewardAds: FullScreenAds? = null
    private val screen get() = AdPlacement.MULTIPLY_PRIZE_POPUP

    override fun onDestroyView() {
        rewardAds?.cancel(Advertizer.CancelCause.MANUAL)
        super.onDestroyView()
    }

    override fun onViewCreated() {
        super.onViewCreated()
        // Closes the popup as soon as premium becomes true; the subscription lives until
        // destroyDisposables is cleared.
        premiumController.observePremium()
                .filter(TRUE_FILTER)
                .subscribe { view.close() }
                .addTo(destroyDisposables)
    }

    /* User actions */

    fun onCloseClicked() {
        view.close()
    }

    fun onWatchClicked() {
        loadRewardedVideo()
    }

    /* Rewarded video */

    private fun loadRewardedVideo() {
        // Tracked on every tap, including retries after an error.
        campaignsManager.trackCampaign(RewardEvent.MULTIPLY_PRIZE_REWARD)

        // Cancels any earlier request first, so only the newest callback drives the view.
        rewardAds?.cancel(Advertizer.CancelCause.NEW_REQUEST)
        rewardAds = adsController.requestRewardedVideo(RewardedVideoCallback())

    }

    /**
     * The prize is applied before the complete screen is shown, and that screen's setButtonMode
     * call restores the main button hidden by showLoading.
     */
    private fun grantPrizeAndComplete() {
        gameController.applyWheelPrize(view.getPrize())
        view.hideLoading()
        view.showCompleteScreen()
    }

    private inner class RewardedVideoCallback : FullScreenAds.RequestCallback() {

        override fun onAddToQueue() {
            view.showLoading()
        }

        override fun onClosed(rewarded: Boolean) {
            if (rewarded) {
                // Will be logged in onCompleteShown
            } else {
                // A close without reward shows the generic failure and puts the button in RETRY
                // mode.
                view.showError(R.string.wheel_failed)
                analytics.logRewardedVideoRequest(screen, AdResult.ERROR_CLOSED)
            }
        }

        override fun onCompleteShown() {
            prefs.rewardsWatchCounter.increment()    // increment complete views number
            // Reads the counter after incrementing it, so if 4 views were counted before, 5 is
            // logged.
            analytics.logRewardsWatched(prefs.rewardsWatchCounter.get())
            analytics.logRewardedVideoRequest(screen, AdResult.SUCCESS)

            grantPrizeAndComplete()
        }

        override fun onClick() {
            gandalfAnalytics.logRewardedVideoClick()
        }

        override fun onCanceled(cause: Advertizer.CancelCause) {
            // Only logged; the view is not changed here.
            gandalfAnalytics.logImpressionFailed(CampaignType.REWARDED_VIDEO, cancelCauseToFailReason(cause))
        }

        override fun onError(error: Advertizer.Error) {
            // Errors other than the four listed leave the view unchanged, but every error reaches
            // logImpressionFailed below.
            when (error) {
                Advertizer.Error.NO_INTERNET -> {
                    view.showError(R.string.wheel_failed_no_internet)
                    analytics.logRewardedVideoRequest(screen, AdResult.ERROR_NO_INTERNET)
                }
                Advertizer.Error.TIME_OUT,
                Advertizer.Error.NO_FILL,
                Advertizer.Error.UNKNOWN -> {
                    view.showError(R.string.wheel_failed_no_video)
                    analytics.logRewardedVideoRequest(screen, AdResult.ERROR_NO_VIDEO)
                }
                else -> Unit
            }
            gandalfAnalytics.logImpressionFailed(CampaignType.REWARDED_VIDEO, errorToFailReason(error))
        }
    }

    /**
     * Passes only true values, so premium updates of false are ignored.
     */
    private object TRUE_FILTER : Predicate<Boolean> {
        override fun test(it: Boolean) = it
    }
}
