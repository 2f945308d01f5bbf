/*
 * Each recorded event raises its count in all three EventScope values at once.
 */
package com.obnenor.gandalf.counter

class EventTracker(storage: CounterStorage) : ScopedCounter<EventScope>(storage) {
    fun recordEvent(event: String) {
        EventScope.values().forEach { scope ->
            incrementEventCount(scope, event)
        }
    }
}
