/*
 * Each click raises its count in all three ClickScope values: global, version and session.
 */
package com.obnenor.gandalf.counter

class ClickTracker(storage: CounterStorage) : ScopedCounter<ClickScope>(storage) {
    fun recordClick(event: String) {
        ClickScope.values().forEach { scope ->
            incrementEventCount(scope, event)
        }
    }
}
