/*
 * Describes when campaigns fire. An Event matches an app event by id, by params and by where its
 * count falls, a Trigger adds the LTO start flag, and Positioning encodes which counts qualify.
 * ImpressionSource and Impression describe a shown campaign for analytics.
 */
package com.obnenor.gandalf.model

/**
 * An app event that triggers a campaign when its count fits one of the positionings (global, this
 * version, this session, or the event-in-session pair) and the event data match its params.
 */
open class Event {
    var id: String = ""
    /**
     * Checked entry by entry with match, which compares each data value's toString with the string
     * here.
     */
    var params: Map<String, String>? = null
    var globalPositioning: Positioning? = null
    var versionPositioning: Positioning? = null
    var sessionPositioning: Positioning? = null
    var eventInSession: EventInSession? = null
}

/**
 * An LTO trigger; showOnStart also presents the offer on the event that launches it.
 */
class Trigger : Event() {
    var showOnStart: Boolean = false
}

/**
 * 1-based positions of a count: the fixed ones, or every period from startPosition up to endPosition.
 */
class Positioning {
    /**
     * E.g. startPosition 3, period 2 and endPosition 8 select counts 3, 5 and 7, while
     * fixedPositions [1, 4] select the first and fourth.
     */
    var fixedPositions: List<Int>? = null
    var startPosition: Int? = null
    var period: Int? = null
    var endPosition: Int? = null
}

/**
 * session: which sessions of this version, event: which occurrences within such a session.
 */
class EventInSession(val session: Positioning?, val event: Positioning?)

class Spot(val name: String)

/**
 * rawValue is the lowercase name reported for the kind of source.
 */
data class ImpressionSource(val name: String, val type: SourceType) {
    enum class SourceType(val rawValue: String) {
        EVENT("event"), PLACEMENT("placement")
    }
}

/**
 * One campaign impression as analytics report it: counts of the campaign, its type and its event.
 */
data class Impression(
    val name: String,
    val redirected: Boolean,
    val campaignGlobal: Int,
    val campaignSession: Int,
    val typeGlobal: Int,
    val typeSession: Int,
    val eventName: String,
    val eventGlobal: Int,
    val eventSession: Int,
    val sessionCounter: Int,
    val params: Map<String, String>?
)

/**
 * Returns a copy with only the name replaced; the original data object stays unchanged.
 */
fun Impression.updateWithName(name: String) = copy(name = name)
