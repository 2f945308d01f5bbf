/*
 * Session phases; MayStop is the timed wait between Started and Stopped.
 */
package com.obnenor.core.session

enum class SessionState{
    Started,
    MayStop,
    Stopped,
}
