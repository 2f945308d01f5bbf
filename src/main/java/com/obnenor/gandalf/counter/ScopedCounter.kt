package com.obnenor.gandalf.counter

abstract class ScopedCounter<T : CounterScope>(private val storage: CounterStorage) {
    /**
     * New value is the stored count plus one; an unseen event starts at 0 and becomes 1.
     */
    fun incrementEventCount(counter: T,  event: String) {
        val counterSize = getCount(event, counter)
        storage.setCount(event, counter.getKey(), counterSize + 1)
    }

    fun resetCounter(counter: T) {
        storage.resetMatchingKeys(counter.getKey())
    }

    fun getCount(event: String, counter: T): Int {
        return storage.getCount(event, counter.getKey())
    }
}
