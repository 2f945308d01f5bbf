package com.obnenor.merge.game

import java.util.concurrent.atomic.AtomicInteger

/**
 * Atomic, so a value written on one thread is seen by reads on another.
 */
class ScoreCounter {

    private val counter = AtomicInteger(0)

    fun getCounter() = counter.get()

    /**
     * Strictly greater, so a counter equal to value returns false.
     */
    fun isCounterAbove(value: Int) = counter.get() > value

    fun setCounter(value: Int) = counter.set(value)
}
