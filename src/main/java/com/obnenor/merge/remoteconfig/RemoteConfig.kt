/*
 * Wraps the remote config library, so game code reads typed values through named getters instead
 * of raw keys. init() must run first: it registers the local defaults and starts a fetch whenever
 * the session tracker reports the app in the foreground. Every getter reads the active config at
 * call time, so activated values reach later reads without restarting anything.
 */
package com.obnenor.merge.remoteconfig

import android.annotation.SuppressLint
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obnenor.core.session.SessionTracker
import timber.log.Timber

/**
 * The game's tunable values and feature flags: read from the remote config service, with the
 * defaults below until a fetch brings other values. A fetch runs on every session start.
 */
class RemoteConfig(private val sessionTracker: SessionTracker) {

    /**
     * Created on first use, so constructing this class alone does not touch the library.
     */
    private val config by lazy { FirebaseRemoteConfig.getInstance() }

    @SuppressLint("CheckResult")
    fun init() {
        // Applies asynchronously; reads made before it completes may get the library's static
        // defaults, 0 or false.
        config.setDefaultsAsync(DEFAULTS)
        // Only true emissions trigger a fetch; the returned Disposable is not kept, hence the
        // suppressed lint check.
        sessionTracker.observeForeground().filter { it }.subscribe { fetch() }
    }

    private fun fetch() {
        // Fetched values are activated at once; on failure only a warning is logged, and the
        // values active before stay in use.
        config.fetchAndActivate().addOnFailureListener { Timber.w("Remote config fetch failed: $it") }
    }

    /**
     * Truncates the stored Long to an Int; values outside the Int range wrap.
     */
    private fun int(key: String) = config.getLong(key).toInt()

    /**
     * Read on each access, never cached.
     */
    val rewardedPreCacheAttempts get() = int("rewarded_pre_cache_attempts")
    val timerDuration get() = config.getLong("timer_duration_millis")
    val tricksCountdownLimit get() = int("tricks_countdown_limit")
    val defaultCardWeight get() = int("default_card_weight")
    val wheelSpinDefaultCount get() = int("wheel_spin_default_count")

    fun maxCardsCount() = int("max_cards_count")
    fun scorePerBonusCard() = int("score_per_bonus_card")
    fun initialDecks() = int("initial_decks")
    fun undoDefaultCount() = int("undo_default_count")
    fun swapCardsDefaultCount() = int("swap_default_count")
    fun deleteCardDefaultCount() = int("delete_default_count")
    fun nextCardDefaultCount() = int("next_card_default_count")
    fun unlimitedBoosterPeriod() = int("unlimited_booster_period_seconds")
    fun getUndoRefillAmount() = int("undo_refill_amount")
    fun getSeeNextRefillAmount() = int("see_next_refill_amount")
    /**
     * Each chance is the N of a 1-in-N roll in CardStack.drawRandomCard; the default 20 gives a 5%
     * roll for an empty card while the boost is active.
     */
    fun emptyCardChance() = int("empty_card_chance")
    fun smallCardChance() = int("small_card_chance")
    fun largeCardChance() = int("large_card_chance")
    fun zeroCardChance() = int("zero_card_chance")
    /**
     * Scores above which CardStack may draw type 4 and type 0 cards.
     */
    fun firstScoreThreshold() = int("first_score_threshold")
    fun secondScoreThreshold() = int("second_score_threshold")
    fun minCardValue() = int("min_card_value")
    fun maxCardValue() = int("max_card_value")
    fun isFullDeckCheckEnabled() = config.getBoolean("full_deck_check_enabled")
    fun getReviveDurationSeconds() = config.getLong("revive_duration_seconds")
    fun isTricksEnabled() = config.getBoolean("tricks_enabled")
    fun isLevelWheelEnabled() = config.getBoolean("level_wheel_enabled")
    fun freeSpinCooldown() = int("free_spin_cooldown_minutes")
    fun freeSpinsPerVideo() = int("free_spins_per_video")
    fun getGrannyPromoDuration() = config.getLong("granny_promo_duration_millis")
    fun isInAppReviewEnabled() = config.getBoolean("in_app_review_enabled")

    companion object {
        // Keys must match the getters above exactly; a key missing here reads as the library's
        // static default. 24 * 60 * 60 * 1000L is one day in milliseconds.
        val DEFAULTS: Map<String, Any> = mapOf(
            "rewarded_pre_cache_attempts" to 3,
            "timer_duration_millis" to 60_000L,
            "tricks_countdown_limit" to 3,
            "default_card_weight" to 5,
            "wheel_spin_default_count" to 1,
            "max_cards_count" to 32,
            "score_per_bonus_card" to 500,
            "initial_decks" to 4,
            "undo_default_count" to 3,
            "swap_default_count" to 3,
            "delete_default_count" to 3,
            "next_card_default_count" to 3,
            "unlimited_booster_period_seconds" to 30,
            "undo_refill_amount" to 2,
            "see_next_refill_amount" to 2,
            "empty_card_chance" to 20,
            "small_card_chance" to 10,
            "large_card_chance" to 15,
            "zero_card_chance" to 25,
            "first_score_threshold" to 1000,
            "second_score_threshold" to 3000,
            "min_card_value" to 1,
            "max_card_value" to 6,
            "full_deck_check_enabled" to true,
            "revive_duration_seconds" to 5L,
            "tricks_enabled" to true,
            "level_wheel_enabled" to true,
            "free_spin_cooldown_minutes" to 5,
            "free_spins_per_video" to 1,
            "granny_promo_duration_millis" to 24 * 60 * 60 * 1000L,
            "in_app_review_enabled" to false
        )
    }
}
