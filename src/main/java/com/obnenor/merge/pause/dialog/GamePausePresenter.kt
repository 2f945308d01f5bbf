/*
 * Drives the pause dialog. When the view is created, it shows a promo campaign, fills in the
 * scores and levels, and stops the countdown timer. Resume and restart both dismiss the dialog,
 * present a campaign for their event, log to analytics and start the timer again, so the stop in
 * onViewCreated is paired with those starts. Close only dismisses the dialog and leaves the timer
 * stopped.
 */
package com.obnenor.merge.pause.dialog

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.connectivity.ConnectivityChecker
import com.obnenor.merge.game.GameController
import com.obnenor.merge.store.InAppManager
import com.obnenor.merge.tracking.CountdownTimerController

class GamePausePresenter(
    private val gameController: GameController
    , private val campaignsManager: CampaignsManager
    , private val gameTimeController: CountdownTimerController
    , private val analytics: AnalyticsTracker
    , inAppManager: InAppManager
    , gandalfAnalytics: CampaignTracker
    , connectivityManager: ConnectivityChecker
) : MvpPresenter<GamePauseView>() {

    private fun resumeGame() {
        view.dismissDialog()

        campaignsManager.presentCampaign(CampaignEvent.GAME_RESUME)

        analytics.logGameResumed()

        gameTimeController.start()
    }

    /**
     * The levels carousel and the score text both read gameController.score, so they show the same
     * value. Stopping the timer comes last, after the view is populated.
     */
    override fun onViewCreated() {
        super.onViewCreated()
        campaignsManager.presentCampaign(CampaignEvent.PAUSE_PROMO)

        view.initLevelsView(gameController.score)
        view.updateScoreView(gameController.score )

        if (gameController.hasMaxScore()) {
            view.updateRecordView(gameController.maxScore)
        }

        gameTimeController.stopTimer()
    }

    /**
     * Reached only from the confirmation dialog's action. The game controller is updated before
     * the timer starts again.
     */
    fun restartGame() {
        view.dismissDialog()

        campaignsManager.presentCampaign(CampaignEvent.GAME_RESTART)

        analytics.logGameStarted()

        gameController.resumeCondition()

        gameTimeController.start()
    }

    fun onContinueClicked() {
        view.dismissDialog()

        resumeGame()
    }

    /**
     * Unlike the resume path, this does not start the timer.
     */
    fun onCloseClicked() {
        view.dismissDialog()
    }
}
