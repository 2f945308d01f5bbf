/*
 * Every member locks on the instance, and a LinkedHashMap keeps models in first-append order.
 * eventsByModel hands out a copy, so a caller can send a batch while appends continue and then
 * remove exactly that batch.
 */
package com.obnenor.gandalf.analytics.events

/**
 * The queue of analytics events not yet stored on the server, by model name (the store method's model).
 * A model is listed only while it has events.
 */
class EventsMap {
    private val events: MutableMap<String, MutableList<Any>> = LinkedHashMap()

    val hasEvents: Boolean
        @Synchronized get() = events.isNotEmpty()

    val eventModels: List<String>
        @Synchronized get() = events.keys.toList()

    @Synchronized
    fun append(model: String, event: Any) {
        events.getOrPut(model) { mutableListOf() }.add(event)
    }

    @Synchronized
    fun eventsByModel(model: String): List<Any>? = events[model]?.toList()

    /**
     * Drops exactly the given (sent) items; events queued since stay.
     */
    @Synchronized
    fun remove(model: String, items: List<Any>) {
        val list = events[model] ?: return
        // Events are matched by identity, so an equal but separate event queued later is not
        // dropped.
        list.removeAll { event -> items.any { it === event } }
        if (list.isEmpty()) events.remove(model)
    }
}
