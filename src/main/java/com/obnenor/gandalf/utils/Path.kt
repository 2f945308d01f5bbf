/*
 * Joins with one slash, e.g. "a".appendPath("b") gives "a/b"; existing slashes are kept.
 */
package com.obnenor.gandalf.utils

fun String.appendPath(path: String): String = "$this/$path"
