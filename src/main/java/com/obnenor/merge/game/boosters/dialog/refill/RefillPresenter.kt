/*
 * Runs a booster refill dialog in which the user either watches a rewarded video to get more of
 * the booster given by view.source or opens a subscription campaign. requestRewardedVideo tracks a
 * campaign event, cancels any pending ad and stores a new request made through AdsController. The
 * request gets a RewardedVideoCallback, whose events switch the view between progress, start and
 * error states and report results to AnalyticsTracker and CampaignTracker. A fully shown video
 * refills the booster with an amount from RemoteConfig and closes the dialog. onDestroyView
 * cancels the pending ad and emits any refills queued in RefillQueue.
 */
package com.obnenor.merge.game.boosters.dialog.refill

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
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.prefs.increment
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.R
import com.obnenor.merge.game.booster.BoosterType as Booster
import com.obnenor.merge.game.booster.BoosterManager
import com.obnenor.merge.game.actions.boosters.BoosterType
import com.obnenor.merge.game.actions.boosters.rewardRequestSource
import com.obnenor.merge.game.actions.boosters.rewardedCampaignEvent
import com.obnenor.merge.game.actions.boosters.subscriptionCampaignEvent
import com.obnenor.merge.game.decks.RefillQueue
import com.obnenor.merge.game.boosters.BoosterRefillData
import com.obnenor.merge.store.model.BoosterType as StoreItemType

class RefillPresenter(
    private val remoteConfig: RemoteConfig,
    private val boostersManager: BoosterManager,
    private val adsController: AdsController,
    private val campaignsManager: CampaignsManager,
    private val gandalfAnalytics: CampaignTracker,
    private val analytics: AnalyticsTracker,
    private val boosterRefillAnimationController: RefillQueue,
    private val prefs: GamePrefs) : MvpPresenter<RefillView>() {

    /**
     * Each requestRewardedVideo call creates a new instance, and the ad placement it logs is read
     * from view.source when each event arrives.
     */
    private inner class RewardedVideoCallback : FullScreenAds.RequestCallback() {
        override fun onAddToQueue() {
            view.showProgress()
        }

        /**
         * The counter is incremented before it is read, so the logged count includes this video.
         * Granting before close lets the undo refill be queued before onDestroyView emits the
         * queue.
         */
        override fun onCompleteShown() {
            prefs.rewardsWatchCounter.increment()
            analytics.logRewardsWatched(prefs.rewardsWatchCounter.get())
            analytics.logRewardedVideoRequest(adPlacement, AdResult.SUCCESS)
            grantBooster()
            view.close()
        }

        /**
         * Returns the view to its start state so the user can request again, and logs the cancel
         * cause as a failed impression.
         */
        override fun onCanceled(cause: Advertizer.CancelCause) {
            super.onCanceled(cause)
            view.showStartedViews()
            gandalfAnalytics.logImpressionFailed(CampaignType.REWARDED_VIDEO, cancelCauseToFailReason(cause))
        }

        override fun onClick() = gandalfAnalytics.logRewardedVideoClick()

        /**
         * Only an incomplete close is an error; a completed video is handled in onCompleteShown.
         */
        override fun onClosed(completed: Boolean) {
            if (!completed) {
                view.showErrorViews(R.string.error_closed)
                analytics.logRewardedVideoRequest(adPlacement, AdResult.ERROR_CLOSED)
            }
        }

        /**
         * NO_INTERNET has its own message, while NO_FILL, TIME_OUT and UNKNOWN share the no-video
         * message. Other errors change no view and log no AdResult, but every error is still
         * logged as a failed impression below.
         */
        override fun onError(error: Advertizer.Error) {
            when (error) {
                Advertizer.Error.NO_INTERNET -> {
                    view.showErrorViews(R.string.error_no_internet)
                    analytics.logRewardedVideoRequest(adPlacement, AdResult.ERROR_NO_INTERNET)
                }
                Advertizer.Error.NO_FILL,
                Advertizer.Error.TIME_OUT,
                Advertizer.Error.UNKNOWN -> {
                    view.showErrorViews(R.string.error_no_video)
                    analytics.logRewardedVideoRequest(adPlacement, AdResult.ERROR_NO_VIDEO)
                }
                else -> Unit
            }
            gandalfAnalytics.logImpressionFailed(CampaignType.REWARDED_VIDEO, errorToFailReason(error))
        }
    }

    /**
     * The pending request, kept so that a new request or view destruction can cancel it; null
     * until the first request.
     */
    private var rewardedAd: FullScreenAds? = null

    /**
     * Refills added by grantBooster are emitted here, once the dialog has been closed by
     * onCompleteShown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        rewardedAd?.cancel()
        boosterRefillAnimationController.emitRefills()
    }

    override fun onViewCreated() {
        super.onViewCreated()
        view.setTitle(getTitle())
        view.setMessage(getSubtitle())
        view.setBoosterAnimation(getBoosterAnimationPath())
    }

    /**
     * Recomputed from view.source on every read, so it needs an attached view.
     */
    private val adPlacement: AdPlacement
        get() = view.source.rewardRequestSource()

    private fun getTitle(): String = view.ctx.getString(R.string.booster_refill_title)

    private fun getSubtitle(): String = view.ctx.getString(R.string.booster_refill_message)

    /**
     * The when expression has no else, so each BoosterType needs a branch here.
     */
    private fun getBoosterAnimationPath(): String {
        return when (view.source) {
            BoosterType.UNDO_BOOSTER -> "animations/boosters/undo.json"
            BoosterType.SEE_NEXT_BOOSTER -> "animations/boosters/see_next.json"
        }
    }

    fun requestRewardedVideo() {
        campaignsManager.trackCampaign(view.source.rewardedCampaignEvent())
        // Cancelling with NEW_REQUEST before reassigning keeps at most one request in rewardedAd.
        rewardedAd?.cancel(Advertizer.CancelCause.NEW_REQUEST)
        rewardedAd = adsController.requestRewardedVideo(RewardedVideoCallback())
    }

    /**
     * Opens the subscription campaign for the booster and closes the dialog without requesting an
     * ad.
     */
    fun presentCampaign() {
        campaignsManager.presentCampaign(view.source.subscriptionCampaignEvent())
        view.close()
    }

    /**
     * The refill amounts are read from RemoteConfig on each call. Only the undo branch also queues
     * a BoosterRefillData, which is emitted in onDestroyView.
     */
    private fun grantBooster() {
        when (view.source) {
            BoosterType.UNDO_BOOSTER -> {
                boostersManager.refillBooster(type = Booster.UNDO, count = remoteConfig.getUndoRefillAmount())
                boosterRefillAnimationController.addRefill(BoosterRefillData(StoreItemType.UNDO, remoteConfig.getUndoRefillAmount()))
            }
            BoosterType.SEE_NEXT_BOOSTER -> {
                boostersManager.refillBooster(type = Booster.SEE_NEXT, count = remoteConfig.getSeeNextRefillAmount())
            }
        }
    }
}
