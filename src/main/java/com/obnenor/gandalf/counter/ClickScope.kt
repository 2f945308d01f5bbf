/*
 * Click counter scopes, each mapping to a storage key suffix distinct from the event and
 * impression scopes.
 */
package com.obnenor.gandalf.counter

enum class ClickScope : CounterScope {
    GLOBAL, VERSION, SESSION;

    override fun getKey(): String {
        return when(this) {
            GLOBAL -> "global_clicks"
            VERSION -> "version_clicks"
            SESSION -> "session_clicks"
        }
    }
}
