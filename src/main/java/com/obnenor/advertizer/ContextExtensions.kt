/*
 * Adds a Context helper that reports tablet layout by reading the R.bool.isTablet resource.
 */
package com.obnenor.advertizer

import android.content.Context

fun Context.isTablet(): Boolean {
    return resources.getBoolean(R.bool.isTablet)
}
