/*
 * Persists the level popup's open flag and state through LevelPrefs and emits on popupSignal when
 * a points change crosses a LevelTable threshold; openPopup records both values and resetPopup
 * deletes them.
 */
package com.obnenor.merge.game.level

import com.obnenor.merge.game.progress.popup.LevelPopupState
import io.reactivex.subjects.PublishSubject

class LevelPopupCoordinator internal constructor(
    private val prefs: LevelPrefs
) {

    /**
     * Only observers subscribed at emission time receive a signal.
     */
    val popupSignal: PublishSubject<Unit> = PublishSubject.create()

    fun isPopupOpen(): Boolean {
        return prefs.isLevelPopupOpen().get()
    }

    fun getLevelPopupState(): LevelPopupState {
        return prefs.levelPopupState().get()
    }

    fun onLevelChanged(oldPoints: Int, newPoints: Int) {
        if (LevelTable.crossesThreshold(oldPoints, newPoints))
            popupSignal.onNext(Unit)
    }

    fun resetPopup() {
        prefs.resetPrefs()
    }

    fun openPopup(levelPopupState: LevelPopupState) {
        prefs.isLevelPopupOpen().set(true)
        prefs.levelPopupState().set(levelPopupState)
    }
}
