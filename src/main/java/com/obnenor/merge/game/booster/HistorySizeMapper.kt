/*
 * Maps a history snapshot count to availability: true only above one.
 */
package com.obnenor.merge.game.booster

import io.reactivex.functions.Function

internal object HistorySizeMapper : Function<Int, Boolean> {
    override fun apply(size: Int) = size > 1
}
