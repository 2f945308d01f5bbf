/*
 * Impression counter scopes whose suffixes let ScopedCounter keep impression counts apart from
 * click and event counts.
 */
package com.obnenor.gandalf.counter

enum class ImpressionScope : CounterScope {

    GLOBAL, VERSION, SESSION;

    override fun getKey(): String {
        return when(this) {
            GLOBAL -> "global_impressions"
            VERSION -> "version_impressions"
            SESSION -> "session_impressions"
        }
    }
}
