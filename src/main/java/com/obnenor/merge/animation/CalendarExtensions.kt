/*
 * Tells whether a Calendar's current day of the week is Saturday or Sunday.
 */
package com.obnenor.merge.animation

import java.util.Calendar

fun Calendar.isWeekend(): Boolean {
    val day = get(Calendar.DAY_OF_WEEK)
    return day == Calendar.SATURDAY || day == Calendar.SUNDAY
}
