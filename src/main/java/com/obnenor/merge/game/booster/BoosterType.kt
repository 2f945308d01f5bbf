/*
 * Each type carries an integer code that snapshots store and refillFromSnapshot matches.
 */
package com.obnenor.merge.game.booster

enum class BoosterType(val code: Int) {

    UNDO(0),
    DELETE(1),
    SWAP(2),
    SEE_NEXT(3);

    companion object
}
