/*
 * Runs the game-over screen, which offers a timed chance to revive before it falls back to sharing
 * the score. When the view is created, the presenter logs the finish, shows the score and level,
 * and starts a timer and animation whose length comes from remote config. While that window is
 * open, the primary button revives: premium users revive at once, and everyone else must first
 * watch a rewarded video. If the timer runs out, the screen switches to sharing. Premium status
 * also controls whether the ad button is shown, and destroying the view cancels both the timer and
 * any pending ad.
 */
package com.obnenor.merge.game.finish

import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.ads.FullScreenAds
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.ads.AdsController
import com.obnenor.merge.ads.cancelCauseToFailReason
import com.obnenor.merge.ads.errorToFailReason
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.model.AdPlacement
import com.obnenor.merge.analytics.model.AdResult
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.campaigns.RewardEvent
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.prefs.increment
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.GameController
import com.obnenor.merge.game.level.LevelTable
import com.obnenor.merge.premium.subscription.SubscriptionController
import com.obnenor.merge.audio.SoundPlayer
import com.obnenor.merge.vibration.VibrationController
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RevivePresenter(
    private val router: AppRouter,
    private val gameController: GameController,
    private val campaignsManager: CampaignsManager,
    private val analytics: AnalyticsTracker,
    private val soundPlayer: SoundPlayer,
    private val vibrator: VibrationController,
    private val remoteConfig: RemoteConfig,
    private val premiumController: SubscriptionController,
    private val adsController: AdsController,
    private val gandalfAnalytics: CampaignTracker,
    private val prefs: GamePrefs
) : MvpPresenter<ReviveView>() {

    /**
     * Every rewarded-video analytics event from this screen is logged under this placement.
     */
    val reviveType = AdPlacement.REVIVE

    /**
     * This flag is true from the start of the timer until it expires, and it decides whether the
     * primary button revives or shares.
     */
    private var reviving = false
    private var reviveTimer: Disposable? = null

    /**
     * Only the latest ad request is kept here, so it can be cancelled on a new request or when the
     * view is destroyed.
     */
    private var rewardedAd: FullScreenAds? = null

    override fun onDestroyView() {
        cancelReviveTimer()
        rewardedAd?.cancel()
        super.onDestroyView()
    }

    override fun onViewCreated() {
        super.onViewCreated()
        val levelInfo = LevelTable.levelForPoints(gameController.score)
        analytics.logGameFinished(levelInfo.title, remoteConfig.isTricksEnabled())
        val score = gameController.score
        val maxScore = gameController.maxScore
        // Only a strictly greater score counts, so equalling the best score is not shown as a high
        // score.
        view.wasHighScore(score > maxScore)
        view.setScore(score)
        view.updateLevelImage(LevelTable.levelForPoints(score))
        startReviveTimer()
        view.playReviveAnimation(getReviveDurationMillis())
        soundPlayer.playSharingScreen()
        vibrator.vibrateLong()

        // distinctUntilChanged updates the ad button only when premium status actually flips, and
        // the subscription is released with destroyDisposables.
        premiumController.observePremium()
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { premium ->
                view.setAdButtonVisible(!premium)
            }.addTo(destroyDisposables)
    }

    /**
     * The game resumes before the router leaves this screen.
     */
    fun restartGame() {
        campaignsManager.presentCampaign(CampaignEvent.GAME_RESTART)
        analytics.logGameStarted()
        gameController.resumeCondition()
        router.exit()
    }

    fun onPrimaryButtonClicked() {
        // The reviving flag stays true after a tap, so if the ad fails and the user taps again,
        // the presenter requests another revive.
        if (reviving) {
            //revive button tapped
            analytics.logReviveButtonTapped()
            // Stopping the timer keeps it from switching to sharing while an ad loads or plays.
            cancelReviveTimer()
            reviveWithPremiumOrAd()
            view.stopReviveAnimation()
        } else {
            //share score
            analytics.logResultShared()
            view.shareScore(gameController.score)
        }
    }

    private fun reviveWithPremiumOrAd() {
        if (premiumController.isPremium()) {
            performRevive()
        } else {
            requestRewardedAd()
        }
    }

    private fun performRevive() {
        // revive() returns a revive count, which goes to analytics.
        val reviveCount = gameController.revive()
        analytics.logReviveMade(reviveCount)
        campaignsManager.presentCampaign(CampaignEvent.GAME_LOST_REVIVE)
        router.exit()
    }

    private fun requestRewardedAd() {
        campaignsManager.trackCampaign(RewardEvent.REVIVE_REWARD)
        // Any earlier request is cancelled first, so a retry does not leave two ad requests
        // running.
        rewardedAd?.cancel(Advertizer.CancelCause.NEW_REQUEST)
        rewardedAd = adsController.requestRewardedVideo(RewardedVideoCallback())
    }

    inner class RewardedVideoCallback : FullScreenAds.RequestCallback() {

        override fun onAddToQueue() {
            super.onAddToQueue()
            view.showLoading()
        }

        override fun onError(error: Advertizer.Error) {
            // NO_INTERNET gets its own result, and NO_FILL, TIME_OUT and UNKNOWN are all reported
            // as ERROR_NO_VIDEO.
            val result = when (error) {
                Advertizer.Error.NO_INTERNET -> AdResult.ERROR_NO_INTERNET
                Advertizer.Error.NO_FILL,
                Advertizer.Error.TIME_OUT,
                Advertizer.Error.UNKNOWN -> AdResult.ERROR_NO_VIDEO
            }
            analytics.logRewardedVideoRequest(reviveType, result)
            view.showRetry(result)
            gandalfAnalytics.logImpressionFailed(CampaignType.REWARDED_VIDEO, errorToFailReason(error))
        }

        override fun onCompleteShown() {
            // The counter is incremented before it is read, so the logged total includes this
            // viewing.
            prefs.rewardsWatchCounter.increment()
            analytics.logRewardsWatched(prefs.rewardsWatchCounter.get())
            analytics.logRewardedVideoRequest(reviveType, AdResult.SUCCESS)
        }

        override fun onClosed(completed: Boolean) {
            // The revive is granted only when the video was watched to completion, and an early
            // close offers a retry instead.
            if (completed) {
                performRevive()
            } else {
                view.showRetry(AdResult.ERROR_CLOSED)
                analytics.logRewardedVideoRequest(reviveType, AdResult.ERROR_CLOSED)
            }
        }

        override fun onClick() {
            gandalfAnalytics.logRewardedVideoClick()
        }

        override fun onCanceled(cause: Advertizer.CancelCause) {
            // A cancellation is recorded as a failed rewarded-video impression, with the cancel
            // cause mapped to a fail reason.
            gandalfAnalytics.logImpressionFailed(CampaignType.REWARDED_VIDEO, cancelCauseToFailReason(cause))
        }

    }

    private fun startReviveTimer() {
        // Any previous timer is disposed before the new one starts, so only one expiry can fire.
        reviving = true
        cancelReviveTimer()
        reviveTimer = Single
            .timer(getReviveDurationMillis(), TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy {
                // On expiry the screen switches to sharing, and clearing the flag turns the
                // primary button into share.
                view.stopReviveAnimation()
                view.displaySharing()
                reviving = false
            }
    }

    private fun cancelReviveTimer() {
        reviveTimer?.dispose()
    }

    /**
     * Remote config gives whole seconds, so for example 5 seconds becomes 5000 ms for both the
     * timer and the animation.
     */
    private fun getReviveDurationMillis(): Long = remoteConfig.getReviveDurationSeconds() * 1000L

}
