/*
 * Lets a preference hold any T by storing it as JSON text, converted both ways by the given Gson
 * TypeAdapter.
 */
package com.obnenor.merge.prefs

import com.f2prateek.rx.preferences2.Preference
import com.google.gson.TypeAdapter

class GsonSerializer<T : Any>(private val adapter: TypeAdapter<T>) : Preference.Converter<T> {
    override fun deserialize(serialized: String): T = adapter.fromJson(serialized)
    override fun serialize(value: T): String = adapter.toJson(value)
}
