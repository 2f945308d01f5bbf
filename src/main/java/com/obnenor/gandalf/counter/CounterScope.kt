/*
 * Supplies the key suffix under which CounterStorage files a scope's per-event counts.
 */
package com.obnenor.gandalf.counter

interface CounterScope {
    fun getKey(): String
}
