/*
 * Runs the new-level popup. When the view is created it reads the saved popup state from the
 * coordinator, logs the level, shows the score and restores either the wheel or a prize already
 * won. Continue opens the wheel when remote config enables it and otherwise closes the popup. Each
 * stage change is written back through openPopup, so onViewCreated must run before the wheel and
 * prize handlers, which read savedState.
 */
package com.obnenor.merge.game.progress.popup

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.analytics.model.AdTriggerScreen
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.GameController
import com.obnenor.merge.game.level.LevelPopupCoordinator
import com.obnenor.merge.game.level.LevelTable
import com.obnenor.merge.game.wheel.WheelManager
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.wheelAnimationPath
import com.obnenor.merge.audio.SoundPlayer

class LevelPopupPresenter(
    private val router: AppRouter,
    private val levelsManager: LevelPopupCoordinator,
    private val gameController: GameController,
    private val campaignsManager: CampaignsManager,
    private val wheelManager: WheelManager,
    private val soundPlayer: SoundPlayer,
    private val analytics: AnalyticsTracker,
    private val config: RemoteConfig) : MvpPresenter<LevelPopupView>() {

    private val currentScore: Int
        get() = gameController.score

    private var prize: WheelPrize? = null

    private lateinit var savedState: LevelPopupState

    private fun showPrize(wheelPrize: WheelPrize) {
        view.showPrizeView(wheelPrize)
    }

    /**
     * Marks the wheel as shown and stores that before rolling, so a recreated view returns to the
     * wheel; every call rolls a new prize.
     */
    private fun showWheel() {
        savedState.isWheelDidShown = true
        levelsManager.openPopup(savedState)
        prize = wheelManager.rollPrize()
        view.showWheelView(prize!!.wheelAnimationPath)
    }

    override fun onViewCreated() {
        super.onViewCreated()
        savedState = levelsManager.getLevelPopupState()
        val level = LevelTable.levelForPoints(currentScore)
        analytics.logNewLevel(level = level.title)

        view.updateLevelProgressView(currentScore)
        soundPlayer.playNewLevel()
        levelsManager.resetPopup()
        levelsManager.openPopup(savedState)
        // If no prize is stored, or it was not shown, the wheel stage is unfinished: the wheel
        // reopens only if it had been shown, otherwise the popup stays on the progress view. A
        // stored prize that was shown is displayed again.
        when {
            savedState.prize == null || !savedState.isPrizeDidShown ->
                if (savedState.isWheelDidShown) {
                    showWheel()
                }
            else -> showPrize(wheelPrize = savedState.prize!!)
        }
    }

    fun onCloseClicked() {
        levelsManager.resetPopup()
        router.exit()
        campaignsManager.presentCampaign(event = CampaignEvent.LEVEL_POPUP_CLOSED)
    }

    fun onContinueClicked() {
        when {
            config.isLevelWheelEnabled() -> showWheel()
            else -> onCloseClicked()
        }
    }

    fun onPrizeCollected() {
        // The prize is only set in showWheel, so that must run first or the prize!! calls throw.
        // The prize and its shown flag are stored before the prize is applied, so a restore shows
        // the prize rather than the wheel.
        savedState.prize = prize
        savedState.isPrizeDidShown = true
        levelsManager.openPopup(savedState)
        analytics.logWheelSpin(AdTriggerScreen.NEW_LEVEL, prize!!)
        soundPlayer.playPrizeWon()
        showPrize(prize!!)
        gameController.applyWheelPrize(prize!!)
    }

    fun onSpinClicked() {
        soundPlayer.playWheelSpin()
        view.startWheelSpinning()
    }
}
