/*
 * Decides on each call whether to force a specific card, passing null for no forced card or a Card
 * with the chosen value to the trick callback exactly once. A persisted countdown in GamePrefs
 * grows by one on calls where the weight reachable from the decks' top cards is below the default
 * card weight. Once the countdown equals the remote limit, calls force a card above that reachable
 * weight instead. Any deck with cards out of order resets the counter to zero.
 */
package com.obnenor.merge.game.trick

import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.cards.Card
import com.obnenor.merge.game.decks.DecksManager
import kotlin.math.min
import timber.log.Timber

class DirtyTrick(
    private val decksManager: DecksManager,
    private val rxPrefs: GamePrefs,
    private val remoteConfig: RemoteConfig
) {

    /**
     * min also pulls a stored value down if the remote limit drops; for example, a stored 4 with a
     * new limit of 2 becomes 2.
     */
    private fun incrementCounter() {
        rxPrefs.tricksBcCountdown.set(
            min(
                remoteConfig.tricksCountdownLimit,
                rxPrefs.tricksBcCountdown.get() + 1
            )
        )
        Timber.d("[DirtyTrick] incrementCounter new val: ${rxPrefs.tricksBcCountdown.get()}")
    }

    fun resetCounter() {
        Timber.d("[DirtyTrick] Counter reset")
        rxPrefs.tricksBcCountdown.set(0)
    }

    fun applyDirtyTrick(leftCardNum: Int, rightCardNum: Int, trick: (Card?) -> Unit) {
        val hasWrongOrderDecks = decksManager.hasCardsInWrongOrder()
        if (hasWrongOrderDecks) {
            resetCounter()
            Timber.d("[DirtyTrick] One of decks contains cards in wrong order. Skip next steps.")
            trick.invoke(null)
            return
        }

        val supposedWeight =
            decksManager.computeSupposedWeight(
                remoteConfig.defaultCardWeight,
                arrayListOf(leftCardNum, rightCardNum)
            )
        if (supposedWeight < remoteConfig.defaultCardWeight) {
            Timber.d("[DirtyTrick] Expected case supposedWeight = $supposedWeight (<5)")
            // Uses strict equality with the limit. incrementCounter caps the value so it can't
            // overshoot and skip this branch.
            if (rxPrefs.tricksBcCountdown.get() != remoteConfig.tricksCountdownLimit) {
                Timber.d("[DirtyTrick] Counter = ${rxPrefs.tricksBcCountdown.get()} increment it")
                //increase counter
                incrementCounter()
                trick.invoke(null)
                return
            } else {
                //generate card that is not reachable for player
                val num = (supposedWeight + 1..remoteConfig.defaultCardWeight).random()
                Timber.d("[DirtyTrick] Counter == 0 force bad card ($num)")
                trick.invoke(Card(num))
                return
            }
        } else {
            Timber.d("[DirtyTrick] Expected case supposedWeight = $supposedWeight (>=5). Skip next steps.")
        }

        trick.invoke(null)
    }
}
