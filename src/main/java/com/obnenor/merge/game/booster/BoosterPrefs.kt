/*
 * Maps each booster type to three values in the prefs_booster store: its credit count, its
 * last-use time and whether it has been consumed. Credit defaults come from remote config and
 * apply only while no value is stored under the key.
 */
package com.obnenor.merge.game.booster

import android.content.Context
import com.obnenor.merge.prefs.BasePrefs
import com.obnenor.merge.remoteconfig.RemoteConfig
import com.f2prateek.rx.preferences2.Preference

class BoosterPrefs(context: Context, private val remoteConfig: RemoteConfig) : BasePrefs(context) {

    override val preferencesName get() = "prefs_booster"

    fun undoCredit(): Preference<Int> {
        // The default is read from remote config on every call, so a changed remote value reaches
        // users who have no stored credit yet.
        return rxPrefs.getInteger("undo_booster_credit", remoteConfig.undoDefaultCount())
    }

    fun swapCredit(): Preference<Int> {
        return rxPrefs.getInteger("swap_booster_credit", remoteConfig.swapCardsDefaultCount())
    }

    fun deleteCredit(): Preference<Int> {
        // DELETE credit is kept under a remove key; keys are stored on the device, so renaming one
        // drops saved values.
        return rxPrefs.getInteger("remove_booster_credit", remoteConfig.deleteCardDefaultCount())
    }

    fun nextCardCredit(): Preference<Int> {
        return rxPrefs.getInteger("next_card_booster_credit", remoteConfig.nextCardDefaultCount())
    }

    fun boosterCredit(type: BoosterType): Preference<Int> {
        return when (type) {
            BoosterType.UNDO -> {
                undoCredit()
            }
            BoosterType.DELETE -> {
                deleteCredit()
            }
            BoosterType.SWAP -> {
                swapCredit()
            }
            BoosterType.SEE_NEXT -> {
                nextCardCredit()
            }
        }
    }

    fun lastUseTime(type: BoosterType): Preference<Long> {
        return when (type) {
            // 0L is returned while no use time is stored.
            BoosterType.UNDO -> rxPrefs.getLong("undo_last_use", 0L)
            BoosterType.DELETE -> rxPrefs.getLong("delete_last_use", 0L)
            BoosterType.SWAP -> rxPrefs.getLong("swap_cards_last_use", 0L)
            BoosterType.SEE_NEXT -> rxPrefs.getLong("next_card_last_use", 0L)
        }
    }

    fun boosterConsumed(type: BoosterType): Preference<Boolean> {
        return when (type) {
            BoosterType.UNDO -> rxPrefs.getBoolean("undo_booster_consume", false)
            BoosterType.DELETE -> rxPrefs.getBoolean("delete_booster_consume", false)
            BoosterType.SWAP -> rxPrefs.getBoolean("swap_cards_booster_consume", false)
            BoosterType.SEE_NEXT -> rxPrefs.getBoolean("next_card_booster_consume", false)
        }
    }
}
