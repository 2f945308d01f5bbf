/*
 * The three settings whose toggles the presenter reports to analytics.
 */
package com.obnenor.merge.settings

enum class PrefKey {
    SOUND, MUSIC, VIBRATION
}
