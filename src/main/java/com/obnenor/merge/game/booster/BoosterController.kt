/*
 * Holds a booster's state, emits each change to observers, and records consumption in prefs;
 * subclasses set the type and push states through setState.
 */
package com.obnenor.merge.game.booster

import androidx.annotation.CallSuper
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

abstract class BoosterController(protected val prefs: BoosterPrefs) {

    abstract val type: BoosterType

    private val stateSubject = BehaviorSubject.create<BoosterState>()

    /**
     * This initial value is never emitted, so observeState yields nothing until the first
     * setState.
     */
    var state: BoosterState = LimitedState.empty()
        private set

    @CallSuper
    open fun consume() {
        setStateActive(false)
        prefs.boosterConsumed(type).set(true)
    }

    fun observeState(): Observable<BoosterState> {
        return stateSubject
    }

    protected fun setState(newState: BoosterState) {
        state = newState
        stateSubject.onNext(newState)
    }

    fun setStateActive(active: Boolean) {
        state.isActive = active
        setState(state)
    }

}
