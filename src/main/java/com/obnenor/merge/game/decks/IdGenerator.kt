/*
 * Shares one process-wide atomic counter through the companion object: next returns 1 first after
 * a reset, and advanceTo only raises it, so later ids exceed the given value.
 */
package com.obnenor.merge.game.decks

import java.util.concurrent.atomic.AtomicLong

class IdGenerator {

    companion object {

        private val counter = AtomicLong(0)

        fun next(): Long {
            return counter.incrementAndGet()
        }

        fun advanceTo(value: Long) {
            if (value > counter.get()) {
                counter.set(value)
            }
        }

        fun reset() {
            counter.set(0)
        }
    }
}
