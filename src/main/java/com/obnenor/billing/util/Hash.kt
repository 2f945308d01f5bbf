/*
 * Hex-encodes a SHA-1 digest of a string's UTF-8 bytes as 40 uppercase characters.
 */
package com.obnenor.billing.util

import java.security.MessageDigest

internal fun String.sha1() = digest("SHA-1", this)

private fun digest(algorithm: String, input: String): String {
    val bytes = MessageDigest.getInstance(algorithm)
        .digest(input.toByteArray())
    return buildString(bytes.size * 2) {
        bytes.forEach {
            val i = it.toInt()
            // Masking removes sign extension: byte 0xAB is i=-85, giving nibbles 10 and 11, so 'A'
            // then 'B'.
            append(HEX_CHARS[i shr 4 and 0xf])
            append(HEX_CHARS[i and 0xf])
        }
    }
}

private const val HEX_CHARS = "0123456789ABCDEF"
