/*
 * Contract the pause presenter uses to fill in scores and levels and to close the dialog.
 */
package com.obnenor.merge.pause.dialog

import com.obnenor.merge.common.mvp.MvpView

interface GamePauseView : MvpView {

    fun updateScoreView(score: Int)

    fun updateRecordView(record: Int)
    fun initLevelsView(score: Int)

    fun dismissDialog()
}
