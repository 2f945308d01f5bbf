/*
 * Formats any number with US digit grouping, so 1234567.5 becomes "1,234,567.5".
 */
package com.obnenor.merge.animation

import java.text.NumberFormat
import java.util.Locale

fun Number.format(): String {
    return NumberFormat.getNumberInstance(Locale.US).format(this)
}
