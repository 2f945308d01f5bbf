/*
 * Flattens an impression into a string map by serializing it to JSON with Gson and reading the
 * result back as a generic map.
 */
package com.obnenor.gandalf.crosspromotion

import com.obnenor.gandalf.model.Impression
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object ImpressionMapper {

    fun toMap(model: Impression): Map<String, String> {
        val gson = Gson()
        val type = object : TypeToken<Map<String, Any>>() {}.type
        // Gson reads numbers back as Double, so a value of 3 ends up as "3.0".
        val raw = gson.fromJson<Map<String, Any>>(gson.toJson(model), type)
        // Each value is rendered as text, e.g. "eventName" -> "gameStarted".
        return raw.mapValues { entry -> entry.value.toString() }
    }
}
