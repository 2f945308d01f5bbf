/*
 * Lists the booster kinds that product items carry alongside a count.
 */
package com.obnenor.merge.store.model

enum class BoosterType{
    UNDO, DELETE, SWAP, SPIN
}
