/*
 * Both players map these to 10, 100 and 500 ms, and the ordinals index the effect cache.
 */
package com.obnenor.merge.vibration

enum class VibrationDuration {
    Short,
    Medium,
    Long
}
