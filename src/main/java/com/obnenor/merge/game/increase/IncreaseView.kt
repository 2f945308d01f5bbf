/*
 * Declares the calls the presenter makes on the popup to change its state and read the prize.
 */
package com.obnenor.merge.game.increase

import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.game.wheel.model.WheelPrize

interface IncreaseView : MvpView {

    fun showLoading()

    fun hideLoading()

    fun close()

    fun showError(messageResId: Int)

    fun showCompleteScreen()

    fun getPrize(): WheelPrize

}
