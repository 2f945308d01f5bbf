package com.obnenor.merge.game.decks

import com.obnenor.merge.game.boosters.BoosterRefillData

/**
 * Holds a mutable list of booster refill data; getItems returns a copy, so callers can iterate it
 * while more refills are added.
 */
class RefillSet {

    private val refills = mutableListOf<BoosterRefillData>()

    fun add(boosterRefillData: BoosterRefillData) {
        refills.add(boosterRefillData)
    }

    fun getItems() : List<BoosterRefillData> {
        return refills.toList()
    }

    fun clear() {
        refills.clear()
    }
}
