/*
 * Booster kinds; every exhaustive when over this enum must handle each value.
 */
package com.obnenor.merge.game.actions.boosters

enum class BoosterType {
    UNDO_BOOSTER,
    SEE_NEXT_BOOSTER
}
