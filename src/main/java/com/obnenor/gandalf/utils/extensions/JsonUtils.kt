/*
 * Converts maps to JSON strings, giving "{}" for null, and parses JSON with Gson, logging the
 * input and returning null on any failure.
 */
package com.obnenor.gandalf.utils.extensions

import com.obnenor.gandalf.utils.Logger
import com.google.gson.Gson

fun Map<String, Any?>?.toJsonString(): String {
    if(this == null) return "{}"
    return Gson().toJson(this)
}

fun <T> Gson.parseJson(jsonString: String, classOfT: Class<T>) = try {
    this.fromJson(jsonString, classOfT)
} catch (e: Exception) {
    Logger.error( "Can't parse json string: $jsonString", e  )
    null
}
