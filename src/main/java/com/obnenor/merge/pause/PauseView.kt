/*
 * Calls PausePresenter uses to render score, record and level progress.
 */
package com.obnenor.merge.pause

import com.obnenor.merge.common.mvp.MvpView

interface PauseView : MvpView {
    fun updateScoreView(score: Int)
    fun updateRecordView(record: Int)
    fun initLevelsView(score: Int)
}
