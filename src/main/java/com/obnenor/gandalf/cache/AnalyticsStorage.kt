/*
 * Persists the tracker's events map as JSON under an analytics folder in the app cache directory,
 * always reading and writing one fixed file name.
 */
package com.obnenor.gandalf.cache

import android.content.Context
import com.obnenor.gandalf.analytics.events.EventsMap
import com.obnenor.gandalf.utils.JsonFileStore
import com.obnenor.gandalf.utils.appendPath
import com.google.gson.Gson

internal class AnalyticsStorage(context: Context) :
    JsonFileStore(context.cacheDir.absolutePath.appendPath("analytics")) {

    override val gson: Gson = Gson()

    fun loadEvents(): EventsMap? {
        return super.loadFromFile(EventsMap::class.java, "analytics_events")
    }

    fun saveEvents(eventsMap: EventsMap) {
        // Locking on the instance makes saves through this store run one after another.
        synchronized(this) {
            super.saveToFile(eventsMap, "analytics_events")
        }
    }

}
