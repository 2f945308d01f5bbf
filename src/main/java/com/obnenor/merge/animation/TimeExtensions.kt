/*
 * Checks whether an epoch-millisecond timestamp falls on a weekend in the device's default time
 * zone.
 */
package com.obnenor.merge.animation

import java.util.Calendar

fun Long.isWeekend(): Boolean {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this
    return calendar.isWeekend()
}
