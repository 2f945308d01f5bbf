/*
 * Event counter scopes whose key suffixes keep their counts apart from click and impression
 * counts.
 */
package com.obnenor.gandalf.counter

enum class EventScope : CounterScope{
    GLOBAL, VERSION, SESSION;

    override fun getKey(): String {
        return when(this) {
            GLOBAL -> "global_events"
            VERSION -> "version_events"
            SESSION -> "session_events"
        }
    }
}
