/*
 * Lists the screen operations the level popup presenter calls: score progress, wheel animation,
 * prize display and spin start.
 */
package com.obnenor.merge.game.progress.popup

import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.game.wheel.model.WheelPrize

interface LevelPopupView : MvpView {
    fun updateLevelProgressView(level: Int)
    fun showWheelView(animationPath: String)
    fun showPrizeView(prize: WheelPrize)
    fun startWheelSpinning()
}
