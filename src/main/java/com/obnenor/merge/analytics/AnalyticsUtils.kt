/*
 * Makes analytics names and parameter bundles fit a restricted key format. The two public
 * extensions delegate to private helpers: one trims a string, turns each character outside a to z
 * and 0 to 9 into an underscore and lowercases it, and the other rebuilds a bundle under such
 * keys.
 */
package com.obnenor.merge.analytics

import android.os.Bundle
import java.util.Locale

fun Bundle.toFirebaseBundle() = copyWithSafeKeys()
fun String.toFirebaseName() = sanitizeKey()

/**
 * Values other than Int, Long, Boolean and String are stored as their string form, and null stays
 * null. Keys that sanitize to the same string overwrite each other.
 */
private fun Bundle.copyWithSafeKeys(): Bundle {
    val newBundle = Bundle()

    keySet().forEach {
        val key = it.sanitizeKey()
        val value = get(it)
        when(value) {
            is Int -> newBundle.putInt(key, value)
            is Long -> newBundle.putLong(key, value)
            is Boolean -> newBundle.putBoolean(key, value)
            is String -> newBundle.putString(key, value)
            else -> newBundle.putString(key, value?.toString())
        }
    }
    return newBundle
}

/**
 * Example: " Level Up!" becomes "level_up_".
 */
private fun String.sanitizeKey() : String {
    // The regex ignores case, so capital letters survive until the lowercase step.
    return this
        .trim()
        .replace("[^a-z0-9]".toRegex(RegexOption.IGNORE_CASE), "_")
        .lowercase(Locale.ENGLISH)
}
