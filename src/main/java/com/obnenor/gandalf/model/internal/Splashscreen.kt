/*
 * Builds the sealed splash kind from a SplashModel, returning null for an unknown type or a
 * missing required time.
 */
package com.obnenor.gandalf.model.internal

/**
 * What shows while an interstitial loads (times in seconds): a loader, a popup, or nothing.
 */
sealed class Splashscreen {
    companion object {
        fun createFromModel(model: SplashModel): Splashscreen? = with(model) {
            // isForced alone is optional and defaults to false; e.g. a popup with time 2.0 but no
            // timeout gives null.
            when (type) {
                "loader" -> LoaderSplash(minTime ?: return null, maxTime ?: return null)
                "popup" -> PopupSplash(time ?: return null, timeout ?: return null, isForced ?: false)
                "none" -> NoSplash(timeout ?: return null)
                else -> null
            }
        }
    }
}

class LoaderSplash(val minTime: Double, val maxTime: Double) : Splashscreen()

class PopupSplash(val time: Double, val timeout: Double, val isForced: Boolean) : Splashscreen()

class NoSplash(val timeout: Double) : Splashscreen()

/**
 * Union of every kind's fields as Gson reads them.
 */
class SplashModel {
    var type: String? = null
    var minTime: Double? = null
    var maxTime: Double? = null
    var time: Double? = null
    var timeout: Double? = null
    var isForced: Boolean? = null
}
