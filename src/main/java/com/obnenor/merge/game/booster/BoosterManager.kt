/*
 * Builds one controller per booster type on first use and routes use, activation and state queries
 * to it by type. Using a booster consumes it through its controller, logs it, and publishes the
 * type with the credit read after the consume. observeBoosterCampaigns turns the publications
 * whose credit has reached zero into campaign events. Refills write straight to the credit prefs,
 * which the controllers read.
 */
package com.obnenor.merge.game.booster

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.realm.SnapshotStore
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.obnenor.merge.game.decks.DecksManager
import com.obnenor.merge.model.GameSnapshot
import com.obnenor.merge.premium.subscription.SubscriptionController
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject
import java.util.EnumMap

class BoosterManager(
    private val prefs: BoosterPrefs,
    private val remoteConfig: RemoteConfig,
    private val premiumController: SubscriptionController,
    private val historyRepository: SnapshotStore,
    private val decksManager: DecksManager,
    private val analytics: AnalyticsTracker
) {

    /**
     * Lazy, so the controllers and any subscriptions their constructors start are created on the
     * first call that touches the map; every BoosterType gets an entry, so the null fallbacks
     * below are not reached.
     */
    private val boosters by lazy {
        EnumMap<BoosterType, BoosterController>(BoosterType::class.java).also {
            for (boosterType in BoosterType.values()) {
                it[boosterType] = when (boosterType) {
                    BoosterType.UNDO -> UndoBoosterState(
                        prefs,
                        remoteConfig,
                        historyRepository,
                        premiumController
                    )
                    BoosterType.DELETE -> DeleteBooster(prefs, premiumController, decksManager)
                    BoosterType.SWAP -> SwapBoosterState(prefs, premiumController, decksManager)
                    BoosterType.SEE_NEXT -> SeeNextBoosterState(
                        prefs,
                        remoteConfig,
                        premiumController
                    )
                }
            }
        }
    }

    /**
     * Only consumptions that happen after a subscriber joins are delivered; nothing is replayed.
     */
    private val consumedBoosters = PublishSubject.create<ConsumedBoosterData>()

    fun useBooster(type: BoosterType) {
        boosters[type]?.let { booster ->
            booster.consume()
            analytics.logBoosterUsed(booster.type)
            // Credit is read after consume, so it shows what is left: with DELETE at 1 credit, the
            // decrement writes 0 and 0 is published.
            consumedBoosters.onNext(
                ConsumedBoosterData(booster.type, prefs.boosterCredit(booster.type).get())
            )
        }
    }

    fun isBoosterActive(type: BoosterType): Boolean {
        return boosters[type]?.state?.isActive ?: false
    }

    fun isBoosterAvailable(type: BoosterType): Boolean {
        return boosters[type]?.state?.isAvailable() ?: false
    }

    fun observeBooster(type: BoosterType): Observable<BoosterState> {
        return boosters[type]?.observeState() ?: Observable.empty()
    }

    fun observeBoosterCampaigns(): Observable<CampaignEvent> {
        return consumedBoosters
            .filter(ConsumedBoosterFilter)
            .map(CampaignMapper)
    }

    fun refillBooster(type: BoosterType, count: Int = 1) {
        prefs.boosterCredit(type).refillCredit(count)
    }

    /**
     * Only the DELETE, SWAP and SEE_NEXT codes refill one credit; the UNDO code and any unknown
     * value fall into the empty branch.
     */
    fun refillFromSnapshot(snapshot: GameSnapshot) {
        when (snapshot.booster) {
            BoosterType.DELETE.code -> prefs.deleteCredit().refillCredit(1)
            BoosterType.SWAP.code -> prefs.swapCredit().refillCredit(1)
            BoosterType.SEE_NEXT.code -> prefs.nextCardCredit().refillCredit(1)
            else -> {
            }
        }
    }

    fun isBoosterUnconsumed(type: BoosterType): Boolean {
        return prefs.boosterConsumed(type).get().not()
    }

    /**
     * Sets the flag on the given type and clears it on all others, so at most one booster is
     * marked active.
     */
    fun setBoosterActive(type: BoosterType, active: Boolean) {
        // Every controller gets setStateActive, so every one re-emits its state, even those whose
        // flag does not change.
        boosters.forEach { (key, value) ->
            if (type == key) {
                value.setStateActive(active)
            } else value.setStateActive(false)
        }
    }

    object CampaignMapper : Function<ConsumedBoosterData, CampaignEvent> {
        override fun apply(it: ConsumedBoosterData): CampaignEvent {
            return when (it.type) {
                // SWAP and SEE_NEXT both reach the else branch and map to SWAP_BOOSTER_OVER.
                BoosterType.UNDO -> CampaignEvent.UNDO_BOOSTER_OVER
                BoosterType.DELETE -> CampaignEvent.DELETE_BOOSTER_OVER
                else -> CampaignEvent.SWAP_BOOSTER_OVER
            }
        }
    }

    object ConsumedBoosterFilter : Predicate<ConsumedBoosterData> {
        override fun test(it: ConsumedBoosterData): Boolean {
            // Only a publication of exactly zero passes, for example credit 1 going to 0; values
            // below zero do not.
            return it.credit == 0
        }
    }
}
