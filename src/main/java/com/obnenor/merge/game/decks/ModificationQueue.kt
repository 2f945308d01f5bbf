/*
 * Records board changes such as inserts, updates, deletes, swaps and refreshes, each with an
 * optional score step, in one ordered list, and replays that list through an Observable. Every
 * enqueue goes through one private helper that adds the change and then, unless it is itself a
 * delay, a delay entry of the change's own duration. All writers and observe() share the list
 * under one lock, so an observer sees the entries added before it subscribed.
 */
package com.obnenor.merge.game.decks

import com.obnenor.merge.game.GameController.ScoreChanges.ScoreStep
import com.obnenor.merge.game.cards.Card
import io.reactivex.Observable

class ModificationQueue {
	private val modifications = mutableListOf<Modification<*>>()

	// Every non-delay modification is followed by a delay of its own duration
	private fun enqueue(args: ModificationArgs, score: ScoreStep? = null) {
		// Locking keeps each change and its trailing delay adjacent when several threads enqueue
		// at once.
		synchronized(modifications) {
			modifications += Modification(args, score)
			if (args !is DelayModification)
				// The delay entry never carries the score; for example addDelete yields
				// DeleteModification(180) then DelayModification(180).
				modifications += Modification(DelayModification(args.delay))
		}
	}

	/**
	 * Produces three entries: the booster delete, DelayModification(100), then
	 * DelayModification(3000).
	 */
	fun addBoosterBlackDelete(card: Card, score: ScoreStep? = null) {
		enqueue(BoosterBlackDeleteModification(card), score)
		enqueue(DelayModification(3000))
	}

	fun addBoosterDelete(card: Card, score: ScoreStep? = null) {
		enqueue(BoosterDeleteModification(card), score)
		enqueue(DelayModification(3000))
	}

	fun addDelay(delayMillis: Long) {
		enqueue(DelayModification(delayMillis))
	}

	/**
	 * Returns the queue so calls can be chained.
	 */
	fun addDelete(card: Card, isBonusCondition: Boolean = false, score: ScoreStep? = null): ModificationQueue {
		enqueue(DeleteModification(card, isBonusCondition), score)
		return this
	}

	fun addInsert(deckNum: Int, card: Card, position: Int, score: ScoreStep? = null): ModificationQueue {
		enqueue(InsertModification(deckNum, card, position), score)
		return this
	}

	fun addSwap(card1: Card, card2: Card, score: ScoreStep? = null): ModificationQueue {
		enqueue(SwapModification(card1, card2), score)
		return this
	}

	fun addUpdate(deckNum: Int, card: Card, position: Int, score: ScoreStep?): ModificationQueue {
		enqueue(UpdateModification(deckNum, card, position), score)
		return this
	}


	/**
	 * Pairs one change with the score step that goes with it, or null when there is none.
	 */
	data class Modification<E: ModificationArgs>(
		val args: E,
		val score: ScoreStep? = null
	)

	/**
	 * delay is the pause in milliseconds that enqueue adds after this entry, 200 when not given.
	 */
	abstract class ModificationArgs(val delay: Long = 200)
	data class DelayModification(val delayMillis: Long) : ModificationArgs(delayMillis)
	data class InsertModification(val deckNum: Int, val card: Card, val position: Int) : ModificationArgs(200)
	data class UpdateModification(val deckNum: Int, val card: Card, val position: Int) : ModificationArgs(80)
	data class DeleteModification(val card: Card, val isBonusCondition: Boolean) : ModificationArgs(180)
	data class BoosterDeleteModification(val card: Card) : ModificationArgs(160)
	data class BoosterBlackDeleteModification(val card: Card) : ModificationArgs(100)
	data class SwapModification(val card1: Card, val card2: Card) : ModificationArgs()
	data class CollapseFactorModification(val deckNum: Int, val position: Int, val factor: Int) : ModificationArgs(60)
	data class MergeRainbowModification(val card: Card, val deckNum: Int, val position: Int) : ModificationArgs(100)
	data class UpdateCardPositionModification(val deckNum: Int, val card: Card, val newPosition: Int) : ModificationArgs(30)
	/**
	 * A delay of 0 still adds a trailing DelayModification(0).
	 */
	data class RefreshModification(val time: Long, val fromUndo: Boolean) : ModificationArgs(0)
	data class BonusRefillAnimation(val refillSet: RefillSet) : ModificationArgs(1800)

	fun observe(): Observable<Modification<*>> =
		Observable.create { emitter ->
			synchronized(modifications) { modifications.toList() }.forEach {
				emitter.onNext(it)
			}
			emitter.onComplete()
		}

	fun addBonusRefillAnimation(refillSet: RefillSet) {
		enqueue(BonusRefillAnimation(refillSet))
	}

	fun addRefresh(fromUndo: Boolean, score: ScoreStep? = null) {
		// The timestamp is taken when the refresh is enqueued, not when it is emitted.
		enqueue(RefreshModification(System.currentTimeMillis(), fromUndo), score)
	}

	fun addCollapseFactor(deckNum: Int, position: Int, factor: Int, score: ScoreStep? = null): ModificationQueue {
		enqueue(CollapseFactorModification(deckNum, position, factor), score)
		return this
	}

	fun addMergeRainbow(card: Card, deckNum: Int, position: Int, score: ScoreStep? = null): ModificationQueue {
		enqueue(MergeRainbowModification(card, deckNum, position), score)
		return this
	}

	fun addUpdateCardPosition(deckNum: Int, card: Card, newPosition: Int, score: ScoreStep? = null): ModificationQueue {
		enqueue(UpdateCardPositionModification(deckNum, card, newPosition), score)
		return this
	}
}
