/*
 * Supplies the cards the player places, as three slots that shift left on advance(): next becomes
 * current, bonus becomes next, and bonus refills from the FIFO queue or from a random draw. Every
 * change ends in publish(), which pushes copies of all three cards to snapshots, so observers
 * never hold the live cards. drawRandomCard reads remote config on every draw, along with the
 * boost flag set by updateBoost, so new values apply from the next card drawn.
 */
package com.obnenor.merge.game.cards

import com.obnenor.merge.game.ScoreCounter
import com.obnenor.merge.game.decks.IdGenerator
import com.obnenor.merge.game.trick.DirtyTrick
import com.obnenor.merge.model.GameSnapshot
import com.obnenor.merge.realm.toCard
import com.obnenor.merge.remoteconfig.RemoteConfig
import io.reactivex.subjects.BehaviorSubject
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds three visible cards: current, next and bonus. Queued cards enter the next and bonus slots
 * as forced items, which later queued cards never replace.
 */
class CardStack (
  private val remoteConfig: RemoteConfig,
  private val dirtyTrickHelper: DirtyTrick,
  private val gameScore: ScoreCounter
) {

  /**
   * isForced marks a card taken from the queue; addCard only overwrites slots where it is false.
   */
  data class StackItem(val card: Card, val isForced: Boolean = false) {
    companion object Factory {
      fun forced(card: Card): StackItem {
        return StackItem(card, true)
      }

      /**
       * Copies the card as well, so a shifted slot never shares a Card instance with the slot it
       * came from.
       */
      fun copy(item: StackItem): StackItem {
        return StackItem(item.card.copy(), item.isForced)
      }
    }
  }

  data class Snapshot(
    var currentCard: Card? = null,
    var nextCard: Card? = null,
    var bonusCard: Card? = null,
  )

  /**
   * Declared above the stack fields because their initializers call drawRandomCard(), which reads
   * it.
   */
  private val boostActive = AtomicBoolean(false)

  /**
   * Replays the latest snapshot to new subscribers; it stays empty until the first publish(),
   * since construction draws cards without publishing.
   */
  val snapshots: BehaviorSubject<Snapshot> = BehaviorSubject.create<Snapshot>()

  private val cardQueue = ArrayDeque<Card>()

  private var currentStack = createStackItem()
  private var nextStack = createStackItem()
  private var bonusStack = createStackItem()

  /**
   * Each read returns a copy; changing it leaves the stack untouched.
   */
  val bonusCard: Card
    get() = bonusStack.card.copy()

  val currentCard: Card
    get() = currentStack.card.copy()

  val nextCard: Card
    get() = nextStack.card.copy()

  private fun currentSnapshot(): Snapshot {
    return Snapshot(
      currentStack.card.copy(),
      nextStack.card.copy(),
      bonusStack.card.copy()
    )
  }

  private fun createStackItem(): StackItem {
    return StackItem(drawRandomCard())
  }

  private fun takeNextStackItem(): StackItem {
    // An empty queue gives a random, unforced item.
    val queued = cardQueue.pollFirst()
    return queued?.let(StackItem.Factory::forced) ?: createStackItem()
  }

  private fun drawRandomCard(): Card {
    // Card type; anything other than 1 is only rolled while the boost is active
    val type = when {
      // A chance of N is a 1-in-N roll; N below 1 gives an empty range and random() throws. Checks
      // run top-down, so type 3 wins ties.
      boostActive.get() && (1..remoteConfig.emptyCardChance()).random() == remoteConfig.emptyCardChance() -> 3
      boostActive.get() && (1..remoteConfig.smallCardChance()).random() == remoteConfig.smallCardChance() -> 2
      boostActive.get() && gameScore.isCounterAbove(remoteConfig.firstScoreThreshold()) && (1..remoteConfig.largeCardChance()).random() == remoteConfig.largeCardChance() -> 4
      boostActive.get() && gameScore.isCounterAbove(remoteConfig.secondScoreThreshold()) && (1..remoteConfig.zeroCardChance()).random() == remoteConfig.zeroCardChance() -> 0
      else -> 1
    }

    // Type 0 falls to else and gets 0, like type 3. Type 1 uses the configured range, 1..6 with
    // the defaults; a minimum above the maximum gives an empty range, and random() throws.
    val value = when (type) {
      2 -> (1..5).random()
      4 -> (6..10).random()
      3 -> 0
      1 -> (remoteConfig.minCardValue()..remoteConfig.maxCardValue()).random()
      else -> 0
    }

    return Card(value, type).apply { id = IdGenerator.next() }
  }

  fun advance() {
    currentStack = StackItem.copy(nextStack)
    // Slots shift left; only bonus gets a new card, from the queue head if there is one.
    nextStack = StackItem.copy(bonusStack)

    val queued = cardQueue.pollFirst()
    // The queue was already polled on the line above, so when that gave null the call here finds
    // it empty too and draws a random card.
    bonusStack = if (queued == null) takeNextStackItem() else StackItem.forced(queued)

    publish()
  }

  /**
   * Example: next is forced, bonus is random and the queue holds B; adding C makes the queue B, C,
   * then bonus takes B and C waits for advance().
   */
  fun addCard(card: Card) {
    cardQueue.add(card)

    // Only a random card is replaced here. The queue is FIFO, so older queued cards fill slots
    // before this one.
    if (!nextStack.isForced) {
      cardQueue.pollFirst()?.let { queued ->
        nextStack = StackItem.forced(queued)
      }
    }

    if (!bonusStack.isForced) {
      cardQueue.pollFirst()?.let { queued ->
        bonusStack = StackItem.forced(queued)
      }
    }

    publish()
  }

  fun addEmptyCard() {
    addCard(Card.createDefault())
  }

  fun observeDirtyTricks() {
    // The callback may pass null, which leaves every slot unchanged; a non-null card always
    // becomes the forced bonus.
    dirtyTrickHelper.applyDirtyTrick(currentStack.card.value, nextStack.card.value) { card ->
      card?.let {
        // A displaced forced card returns to the queue tail; a random one is dropped.
        if (bonusStack.isForced) cardQueue.add(bonusStack.card)
        bonusStack = StackItem.forced(it)
        publish()
      }
    }
  }

  fun publish() {
    snapshots.onNext(currentSnapshot())
  }

  /**
   * The queue is cleared first, so no queued card carries over into the new set of slots.
   */
  fun reset() {
    cardQueue.clear()
    currentStack = createStackItem()
    nextStack = createStackItem()
    bonusStack = createStackItem()
    publish()
  }

  fun resetBonusStack() {
    // Overwrites bonus even when it is forced; that card is not returned to the queue.
    bonusStack = createStackItem()
    publish()
  }

  fun restore(snapshot: GameSnapshot) {
    // Restored items are unforced, so addCard can replace next and bonus; a missing tile gets a
    // random card.
    currentStack = snapshot.firstTile?.toCard(false)?.let { StackItem(it) } ?: run { createStackItem() }
    nextStack = snapshot.secondTile?.toCard(false)?.let { StackItem(it) } ?: run { createStackItem() }
    bonusStack = snapshot.thirdTile?.toCard(false)?.let { StackItem(it) } ?: run { createStackItem() }
    publish()
  }

  /**
   * Affects only cards drawn after the call; cards already in slots keep their type.
   */
  fun updateBoost(points: Int) {
    // At 3 points or more, drawRandomCard can roll types other than 1.
    boostActive.set(points >= 3)
  }

}
