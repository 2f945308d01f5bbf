/*
 * Exposes the general app settings as RxSharedPreferences entries, each getter building a fresh
 * Preference for its key and default. On construction, a random UUID is stored as the client id
 * when none is saved yet. A subscription counts as active only when both its product id and order
 * id are non-empty, and clearing removes both keys.
 */
package com.obnenor.merge.prefs

import android.content.Context
import com.obnenor.merge.game.decks.StartCondition
import java.util.UUID

class GamePrefs(context: Context) : BasePrefs(context) {

    override val preferencesName get() = "prefs_general"

    /**
     * Runs after the BasePrefs constructor, so reading clientId here creates the lazy rxPrefs on
     * first use.
     */
    init {
        if (clientId.get().isEmpty()) {
            clientId.set(UUID.randomUUID().toString())
        }
    }

    val isMusicEnabled get() = rxPrefs.getBoolean("pref_music", true)

    val isSoundEnabled get() = rxPrefs.getBoolean("pref_sound", true)

    val isVibroEnabled get() = rxPrefs.getBoolean("pref_vibro", true)

    val clientId get() = rxPrefs.getString("client_id", "")

    val sessionCount get() = rxPrefs.getInteger("session_count", 0)

    val shouldHideAds get() = rxPrefs.getBoolean("should_hide_ads", false)

    val subscriptionProductId get() = rxPrefs.getString("subs_product")

    val subscriptionOrderId get() = rxPrefs.getString("subs_order")

    /**
     * Example: a stored product id with an empty order id gives false.
     */
    fun hasActiveSubscription() = subscriptionProductId.get().isNotEmpty() && subscriptionOrderId.get().isNotEmpty()

    fun clearSubscription() {
        subscriptionProductId.delete()
        subscriptionOrderId.delete()
    }

    val dailyNotificationTime get() = rxPrefs.getLong("daily_notification_time", 0)

    val rateReviewClicked get() = rxPrefs.getBoolean("rate_review_clicked", false)

    val maxScore get() = rxPrefs.getInteger("max_score", 0)

    /**
     * Holds the condition's integer code, defaulting to the idle condition's code.
     */
    val latestGameCondition get() = rxPrefs.getInteger("latest_game_condition", StartCondition.Condition.IDLE.code)

    val tutorialFinished get() = rxPrefs.getBoolean("tutorial_finished", false)

    val hasUserInteracted get() = rxPrefs.getBoolean("has_game_user_interact", false)

    val rewardsWatchCounter get() = rxPrefs.getInteger("rewards_watch_counter", 0)

    val tricksBcCountdown get() = rxPrefs.getInteger("tricks_bc_countdown", 0)
}
