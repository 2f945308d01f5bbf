/*
 * Models one card of the merge game: a value starting at initialWeight, a type code that decides
 * which cards may merge, and a countdown that advance and tickCountdown run down until complete()
 * puts the card back in progress. Highlight changes and timestamps go out on two BehaviorSubjects,
 * which dispose() completes.
 */
package com.obnenor.merge.game.cards

import com.obnenor.merge.game.decks.IdGenerator
import io.reactivex.subjects.BehaviorSubject

/**
 * An id of 0 means unassigned; CardDeck replaces it with IdGenerator.next() when the card is
 * added.
 */
class Card( val initialWeight: Int, var type : Int = TYPE_IN_PROGRESS, var allowListeningEvents : Boolean = false, var id : Long = 0) {


    companion object CardFactory{
        /**
         * Returns a maxed card of value 0, which by canMergeWith can merge with any card that is
         * not maxed.
         */
        fun createDefault(): Card {
            return Card(0, type = Card.TYPE_MAX)
        }

        const val TYPE_IN_PROGRESS = 1
        const val TYPE_FINISHED = 2
        const val TYPE_MAX = 3
        const val TYPE_COLLAPSING = 4
    }

    /**
     * Every assignment, even of the current value, emits on highlightEvents.
     */
    var isHighlighted: Boolean = false
        set(highlighted) {
            field = highlighted
            highlightEvents.onNext(highlighted)
        }
    /**
     * A BehaviorSubject replays its latest emission to each new subscriber.
     */
    val timeEvents : BehaviorSubject<Long> = BehaviorSubject.create()
    val highlightEvents : BehaviorSubject<Boolean> = BehaviorSubject.create()
    var countdown : Int = 3
    var value : Int = initialWeight
    var isReady : Boolean = true

    init {
        if(id > 0){
            IdGenerator.advanceTo(this.id)
        }
    }

    fun complete(emit : Boolean = true){
        type = TYPE_IN_PROGRESS
        // Ready only if the countdown has already run below zero, so calling this before then
        // leaves the card not ready.
        isReady = countdown < 0
        if(emit) emitTimestamp()
    }

    fun toggleHighlight(){
        isHighlighted = !isHighlighted
    }

    fun assignValue(v : Int){
        this.value = v
    }

    /**
     * True when exactly one of the two cards is maxed, or when both are in progress with equal
     * values; two maxed cards never merge.
     */
    fun canMergeWith(lastCard : Card) : Boolean {
        return (isMaxed && !lastCard.isMaxed) ||
                (!isMaxed && lastCard.isMaxed) || ( value == lastCard.value
                && isInProgress() && lastCard.isInProgress())
    }

    /**
     * Keeps value and countdown but not isReady or highlight, and the copy gets fresh subjects.
     */
    fun copy(): Card {

        val card = Card(this.initialWeight,this.type,this.allowListeningEvents,id)
        card.assignValue(value)
        card.countdown = countdown
        return card
    }

    /**
     * Ticks only cards that listen for events and are finished or collapsing, and returns true on
     * the tick that completes the card.
     */
    fun advance(emit: Boolean): Boolean {
        return if(allowListeningEvents) {
            if(!isFinished) return false
            if (tickCountdown()) {
                if(emit)emitTimestamp()
                isReady = true
                true
            } else {
                emitTimestamp()
                false
            }
        } else {
            false
        }

    }

    /**
     * From the starting countdown of 3, ticks go 3→2, 2→1 and 1→0 returning false, and the fourth
     * goes 0→-1, completes the card and returns true.
     */
    fun tickCountdown() : Boolean {
        if(--countdown < 0) {
            complete(false)
            return true
        }
        return false
    }

    val isFinished: Boolean
        get() = type == TYPE_FINISHED || type == TYPE_COLLAPSING

    fun isNotFinished() : Boolean {
        return !isFinished
    }

    /**
     * Type 0, which no constant names, counts as in progress too.
     */
    fun isInProgress(): Boolean {
        return type == TYPE_IN_PROGRESS || type == 0
    }

    val isMaxed: Boolean
        get() = type == TYPE_MAX

    fun emitTimestamp(){
        timeEvents.onNext(System.currentTimeMillis())
    }

    /**
     * Leaves initialWeight and allowListeningEvents as they were, so the two cards can still
     * differ under equals.
     */
    fun copyFrom(card: Card) {

        id = card.id
        type = card.type
        value = card.value
        countdown = card.countdown
    }

    fun dispose(){
        timeEvents.onComplete()
        highlightEvents.onComplete()
    }

    /**
     * Equality ignores value, countdown, readiness and highlight.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Card) return false
        return initialWeight == other.initialWeight && type == other.type &&
                allowListeningEvents == other.allowListeningEvents && id == other.id
    }

    override fun hashCode(): Int {
        var result = initialWeight.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (if (allowListeningEvents) 1 else 0)
        result = 31 * result + id.hashCode()
        return result
    }

    override fun toString(): String {
        return "Card(initialWeight=$initialWeight, type=$type, allowListeningEvents=$allowListeningEvents, id=$id)"
    }
}
