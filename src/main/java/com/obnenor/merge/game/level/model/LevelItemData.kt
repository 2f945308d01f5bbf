/*
 * Pairs a level's static info with its state, progress and bar type; isLocked and isActive just
 * compare state.
 */
package com.obnenor.merge.game.level.model

import com.obnenor.merge.game.progress.view.LevelProgressBar

data class LevelItemData(
    val info: LevelInfo,
    val state: LevelState,
    val progress: Float,
    val barType: LevelProgressBar.BarType
) {

    val isLocked
        get() = state == LevelState.LOCKED

    val isActive
        get() = state == LevelState.ACTIVE
}
