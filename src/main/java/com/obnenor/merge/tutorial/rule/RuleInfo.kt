package com.obnenor.merge.tutorial.rule

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Rule Info: a title, two messages and an image
 */
data class RuleInfo(
    @StringRes val titleRes: Int,
    @StringRes val message1Res: Int,
    @StringRes val message2Res: Int,
    @DrawableRes val imageRes: Int
)
