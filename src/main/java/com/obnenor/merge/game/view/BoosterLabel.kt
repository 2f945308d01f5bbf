/*
 * Returns the booster label string from the button's resources on each call.
 */
package com.obnenor.merge.game.view

import com.obnenor.merge.game.R
import kotlin.jvm.functions.Function0

internal class BoosterLabel(private val button: BoosterButton) : Function0<String> {
  override fun invoke() = button.context.getString(R.string.booster_label)
}
