package com.obnenor.merge.game.level.model

/**
 * The enumeration of possible level states.
 */
enum class LevelState {
    /**
     * Neither active nor locked, so LevelItemData reports both flags as false.
     */
    INACTIVE,
    ACTIVE,
    LOCKED
}
