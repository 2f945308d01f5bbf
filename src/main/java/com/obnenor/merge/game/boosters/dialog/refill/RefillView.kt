/*
 * Exposes what RefillPresenter reads from the dialog (context and booster type) and the dialog
 * states it sets: text, animation, progress, start, error and close.
 */
package com.obnenor.merge.game.boosters.dialog.refill

import android.content.Context
import androidx.annotation.StringRes
import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.game.actions.boosters.BoosterType

interface RefillView : MvpView {
    val ctx: Context
    val source: BoosterType

    fun setTitle(title: String)
    fun setMessage(message: String)
    fun setBoosterAnimation(path: String)
    fun close()
    fun showProgress()
    fun showStartedViews()
    fun showErrorViews(@StringRes messageRes: Int)
}
