/*
 * Resolves the booster primary color from the button's context, as an Int, each time it is
 * invoked.
 */
package com.obnenor.merge.game.view

import androidx.core.content.ContextCompat
import com.obnenor.merge.game.R
import kotlin.jvm.functions.Function0

internal class BoosterPrimaryColor(private val button: BoosterButton) : Function0<Int> {
  override fun invoke() = ContextCompat.getColor(button.context, R.color.booster_primary)
}
