/*
 * Counts campaign impressions for an event by incrementing it, through the ScopedCounter base and
 * its storage, once for every ImpressionScope value.
 */
package com.obnenor.gandalf.counter

class ImpressionCounter(storage: CounterStorage) : ScopedCounter<ImpressionScope>(storage) {
    /**
     * Increments the event once in each of the global, version and session scopes.
     */
    fun recordImpression(event: String) {
        ImpressionScope.values().forEach { scope ->
            incrementEventCount(scope, event)
        }
    }
}
