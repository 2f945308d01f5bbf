package com.obnenor.merge.game.finish

import com.obnenor.merge.analytics.model.AdResult
import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.game.level.model.LevelInfo

/**
 * Lists the screen operations the revive presenter calls to show the score, level, countdown, ad
 * progress and sharing.
 */
interface ReviveView : MvpView {

    fun setScore(score: Int)
    fun wasHighScore(highScore: Boolean)
    fun updateLevelImage(level: LevelInfo)

    fun playReviveAnimation(durationMillis: Long)
    fun stopReviveAnimation()
    fun displaySharing()
    fun shareScore(score: Int)
    fun showLoading()
    /**
     * The result tells the view why the ad failed: no internet, no video, or closed early.
     */
    fun showRetry(result: AdResult)
    fun setAdButtonVisible(visible: Boolean)
}
