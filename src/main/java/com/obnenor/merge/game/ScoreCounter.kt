/*
 * Keeps an integer score in an AtomicInteger, so each read, write and above-check is a single
 * atomic operation.
 */
package com.obnenor.merge.game

import java.util.concurrent.atomic.AtomicInteger

class ScoreCounter {

    private val atomicCounter = AtomicInteger(0)

    var counter: Int
        get() = atomicCounter.get()
        set(value) = atomicCounter.set(value)

    fun isCounterAbove(value: Int) = atomicCounter.get() > value
}
