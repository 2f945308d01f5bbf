/*
 * Lists reward types, each with the string key it is reported under.
 */
package com.obnenor.merge.campaigns

enum class RewardEvent(val key: String) {
    UNDO_REWARD("undoRewarded"),
    SEE_NEXT_REWARD("seeNextRewarded"),
    FREE_SPINS_REWARD("freeSpinRewarded"),
    REVIVE_REWARD("reviveRewarded"),
    MULTIPLY_PRIZE_REWARD("multiplyPrizeRewarded")
}
