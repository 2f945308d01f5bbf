/*
 * Parses a dotted version string into integers and orders versions by that list, so whitespace,
 * letter suffixes and trailing zeros do not change equality or order. Every comparison goes
 * through compareSubversions, and toString returns the text unchanged.
 */
package com.obnenor.gandalf.utils

internal class Version(private val versionString: String) : Comparable<Version> {

    private val subversions: MutableList<Int> = ArrayList()

    init {
        parse()
    }

    private fun parse() {
        versionString.replace(Regex("\\s"), "")
            .split(".")
            .mapNotNull {
                // Plain digit segments keep at most their first nine digits, so the Int parse
                // stays in range.
                if (it.isNumeric()) { it.parseLeadingInt() }
                else {
                    // keep only the leading digits of a segment; a segment without them is skipped
                    var number: Int? = null
                    for (index in it.indices) {
                        if (!it[index].isDigit()) {
                            // For example "3rc1" yields 3, while "rc1" yields null; mapNotNull
                            // drops that null, which shifts later segments one place left.
                            if (index > 0) number = it.substring(0, index).parseLeadingInt()
                            break
                        }
                    }
                    number
                }
            }
            .also { subversions.addAll(it) }

        // drop trailing zeros so that e.g. "1.0" and "1" hold the same subversions
        while (subversions.isNotEmpty() && subversions.lastIndexOf(0) == subversions.size - 1) {
            subversions.removeAt(subversions.lastIndexOf(0))
        }
    }

    /**
     * Runs at most two list comparisons and only ever returns -1, 0 or 1.
     */
    override fun compareTo(other: Version): Int =
        when {
            isEqualTo(other) -> 0
            isLessThan(other) -> -1
            else -> 1
        }

    fun isAtMost(otherVersion: Version): Boolean =
        compareSubversions(subversions, otherVersion.subversions) <= 0

    fun isAtMost(otherVersion: String): Boolean = isAtMost(Version(otherVersion))

    fun isAtLeast(otherVersion: Version): Boolean =
        compareSubversions(subversions, otherVersion.subversions) >= 0

    fun isAtLeast(otherVersion: String): Boolean = isAtLeast(Version(otherVersion))

    fun isEqualTo(otherVersion: Version): Boolean =
        compareSubversions(subversions, otherVersion.subversions) == 0

    override fun equals(other: Any?): Boolean =
        if (other is Version) isEqualTo(other)
        else super.equals(other)

    override fun hashCode(): Int {
        // Trailing zeros are already trimmed, so versions equal under isEqualTo hold identical
        // lists and hash alike.
        return 31 + subversions.hashCode()
    }

    fun isLessThan(otherVersion: Version): Boolean =
        compareSubversions(subversions, otherVersion.subversions) < 0

    override fun toString(): String = versionString
}
