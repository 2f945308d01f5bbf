/*
 * Runs the pause screen. When the view appears, it fills the view from GameController and stops
 * the countdown timer. The resume and restart paths start the timer again and report a campaign
 * event and analytics. Restart and close also leave the screen through the router.
 */
package com.obnenor.merge.pause

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.game.GameController
import com.obnenor.merge.tracking.CountdownTimerController

class PausePresenter(
    private val router: AppRouter,
    private val gameController: GameController,
    private val campaignsManager: CampaignsManager,
    private val gameTimeController: CountdownTimerController,
    private val analytics: AnalyticsTracker
) : MvpPresenter<PauseView>() {

    override fun onViewCreated() {
        super.onViewCreated()
        view.initLevelsView(gameController.score)
        view.updateScoreView(gameController.score)
        // The record is shown only when hasMaxScore is true.
        if (gameController.hasMaxScore())
            view.updateRecordView(gameController.maxScore)

        // The timer stops when the pause view appears; resumeGame, closeAndResume and restartGame
        // start it again, but openMainMenu does not.
        gameTimeController.stopTimer()
    }

    fun resumeGame() {
        presentResumeCampaign()
    }

    fun restartGame() {
        // The screen is left first, then the restart campaign is shown and the condition and timer
        // resume.
        router.exit()
        campaignsManager.presentCampaign(CampaignEvent.GAME_RESTART)
        analytics.logGameStarted()
        gameController.resumeCondition()
        gameTimeController.start()
    }

    fun closeAndResume() {
        router.exit()
        presentResumeCampaign()
    }

    fun openMainMenu() {
        router.navigateTo(Screens.settingsScreen())
    }

    private fun presentResumeCampaign() {
        campaignsManager.presentCampaign(CampaignEvent.GAME_RESUME)
        analytics.logGameResumed()
        gameTimeController.start()
    }

}
