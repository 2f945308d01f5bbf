package com.obnenor.merge.game.wheel

import androidx.annotation.StringRes
import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.WheelState

/**
 * Screen operations the wheel presenter calls: set up the wheel with a pre-rolled prize, show
 * state, progress and string-resource errors, start spinning and show results.
 */
interface WheelView : MvpView {
    fun initWheelView(wheel: WheelPrize)
    fun updateWheelViewState(wheelState: WheelState)
    fun showLoadingProgress()
    fun showLoadingError(@StringRes errorMessage: Int)
    /**
     * The presenter calls this for premium users and reportResult for everyone else.
     */
    fun showPrizeView(wheel: WheelPrize)
    fun reportResult(wheel: WheelPrize)
    fun startWheelSpinning()
}
