/*
 * Tracks the game's lifecycle state, mirrors its numeric code into preferences and broadcasts each
 * change through conditionSubject. Every transition goes through setCondition, which updates the
 * field, emits and then stores the code. restore rebuilds the state from the stored code and
 * promotes START to ACTIVE, while begin steps through START to ACTIVE.
 */
package com.obnenor.merge.game.decks

import com.obnenor.merge.prefs.GamePrefs
import io.reactivex.subjects.BehaviorSubject

// Checks if a game is in progress
// Keeps track of the in progress state in game preferences
class StartCondition(private val prefs: GamePrefs) {

    enum class Condition(val code: Int) {

        IDLE(0),
        START(1),
        ACTIVE(2),
        FINISHED(3);

        companion object {
            /**
             * Any unknown or missing code, including 0, falls back to IDLE.
             */
            fun fromCode(code: Int) = when (code) {
                1 -> START
                2 -> ACTIVE
                3 -> FINISHED
                else -> IDLE
            }
        }
    }

    private var condition = Condition.IDLE

    private val storedCondition = prefs.latestGameCondition

    val conditionSubject = BehaviorSubject.create<Condition>()

    private fun activateIfNeeded() {
        if (isRunning()) {
            setCondition(Condition.ACTIVE)
        }
    }

    private fun storeCondition() {
        // Writes only when the stored code differs, skipping redundant preference writes.
        if (storedCondition.get() != condition.code) {
            storedCondition.set(condition.code)
        }
    }

    private fun setCondition(newCondition: Condition) {
        // The instance lock keeps concurrent setCondition calls from interleaving the assignment,
        // emission and store.
        synchronized(this) {
            condition = newCondition
            conditionSubject.onNext(newCondition)
            storeCondition()
        }
    }

    fun finish() {
        setCondition(Condition.FINISHED)
    }

    fun start() {
        if (condition != Condition.ACTIVE) {
            setCondition(Condition.ACTIVE)
        }
    }

    fun isRunning(): Boolean {
        return when (condition) {
            Condition.IDLE, Condition.FINISHED -> false
            else -> true
        }
    }

    // Called to restore the state from preferences
    fun restore() {
        // A stored 1 (START) becomes START and then ACTIVE through activateIfNeeded, while a
        // stored 3 stays FINISHED and an unknown code gives IDLE.
        setCondition(Condition.fromCode(storedCondition.get()))
        activateIfNeeded()
    }

    // Called to signal game start action has been called
    fun begin() {
        // Observers see both transitions, and the stored code ends at 2.
        setCondition(Condition.START)
        setCondition(Condition.ACTIVE)
    }
}
