/*
 * Helpers behind Version: a zero-padded comparison of integer lists, a digits-only check and an
 * integer parse capped at nine characters.
 */
package com.obnenor.gandalf.utils

internal fun compareSubversions(subversionsA: List<Int>, subversionsB: List<Int>): Int {
    val subVersionMaxCount = subversionsA.size.coerceAtLeast(subversionsB.size)
    for (i in 0 until subVersionMaxCount) {
        // A missing position counts as 0, e.g. [1,2] against [1,2,0,3] ties up to index 2, then 0
        // < 3 returns -1.
        val subversionOfA = if (i < subversionsA.size) subversionsA[i] else 0
        val subversionOfB = if (i < subversionsB.size) subversionsB[i] else 0
        if (subversionOfA > subversionOfB) return 1
        if (subversionOfA < subversionOfB) return -1
    }

    return 0
}

internal fun CharSequence.isNumeric(): Boolean {
    val len = this.length
    if (len > 0) {
        for (num in 0 until len) {
            if (!this[num].isDigit()) return false
        }
    } else {
        // Empty text is not numeric.
        return false
    }

    return true
}

internal fun String.parseLeadingInt(): Int {
    val maxLength = 9
    // Longer text keeps its first nine characters, e.g. "1234567890" parses as 123456789.
    return if(this.length > maxLength) {
        substring(0, maxLength).toInt()
    } else {
        this.toInt()
    }
}
