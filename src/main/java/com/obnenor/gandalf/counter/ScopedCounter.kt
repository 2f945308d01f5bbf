/*
 * Reads, bumps and resets CounterStorage counts using the key of a typed scope.
 */
package com.obnenor.gandalf.counter

abstract class ScopedCounter<T : CounterScope>(private val storage: CounterStorage) {
    fun incrementEventCount(scope: T,  event: String) {
        // A stored count of 3 is read and 4 is written back; an unset count starts from 0.
        val counterSize = getCount(event, scope)
        storage.setCount(event, scope.getKey(), counterSize + 1)
    }

    fun resetCounter(scope: T) {
        storage.resetMatchingKeys(scope.getKey())
    }

    fun getCount(event: String, scope: T): Int {
        return storage.getCount(event, scope.getKey())
    }
}
