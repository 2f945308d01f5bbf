/*
 * Gathers booster refill data into one shared RefillSet and pushes that same instance on
 * emitRefills. Observers from observeNonEmpty receive it only when it holds items. PublishSubject
 * does not replay, so only current subscribers see an emission, and the set is not cleared here.
 */
package com.obnenor.merge.game.decks

import com.obnenor.merge.game.boosters.BoosterRefillData
import io.reactivex.Observable
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

// A queue for refills awaiting decks refill
class RefillQueue {

    private val subject = PublishSubject.create<RefillSet>()
    private val refillSet = RefillSet()

    fun addRefill(boosterRefillData: BoosterRefillData) {
        refillSet.add(boosterRefillData)
    }

    fun observeNonEmpty(): Observable<RefillSet> {
        return subject.filter(RefillNonEmptyFilter)
    }

    fun emitRefills() {
        Timber.d("showRefillAnimation")
        subject.onNext(refillSet)
    }

    private object RefillNonEmptyFilter : Predicate<RefillSet> {
        override fun test(refills: RefillSet): Boolean {
            return refills.getItems().isNotEmpty()
        }
    }
}
