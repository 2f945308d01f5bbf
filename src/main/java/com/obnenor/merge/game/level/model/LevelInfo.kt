/*
 * Lists the eleven levels in order of rising points, from 0 to 10,000,000. Each entry carries a
 * display title, a points value, a Lottie-style animation file name and three drawable ids. The
 * number prefix in each file and drawable name equals the entry's ordinal, for example LEVEL_4
 * uses 3_10K.json, icon_3_past, icon_3_future and kill_3. animationPath turns the file name into a
 * path under the level animations folder, so a new level needs its asset there and a matching row
 * here.
 */
package com.obnenor.merge.game.level.model

import androidx.annotation.DrawableRes
import com.obnenor.merge.R

enum class LevelInfo(
    val title: String, val points: Int, val animationFile: String,
    @DrawableRes val pastImageRes: Int,
    @DrawableRes val futureImageRes: Int,
    @DrawableRes val deathImageRes: Int
) {
    LEVEL_1("0", 0, "0_Basket.json",
        R.drawable.icon_0_past,
        R.drawable.icon_0_future,
        R.drawable.kill_0
    ),
    LEVEL_2("1000", 1_000, "1_1000K.json",
        R.drawable.icon_1_past,
        R.drawable.icon_1_future,
        R.drawable.kill_1
    ),
    LEVEL_3("5000", 5_000, "2_5000K.json",
        R.drawable.icon_2_past,
        R.drawable.icon_2_future,
        R.drawable.kill_2
    ),
    LEVEL_4("10K", 10_000, "3_10K.json",
        R.drawable.icon_3_past,
        R.drawable.icon_3_future,
        R.drawable.kill_3
    ),
    LEVEL_5("50K", 50_000, "4_50K.json",
        R.drawable.icon_4_past,
        R.drawable.icon_4_future,
        R.drawable.kill_4
    ),
    LEVEL_6("100K", 100_000, "5_100K.json",
        R.drawable.icon_5_past,
        R.drawable.icon_5_future,
        R.drawable.kill_5
    ),
    LEVEL_7("300K", 300_000, "6_300K.json",
        R.drawable.icon_6_past,
        R.drawable.icon_6_future,
        R.drawable.kill_6
    ),
    LEVEL_8("500K", 500_000, "7_500K.json",
        R.drawable.icon_7_past,
        R.drawable.icon_7_future,
        R.drawable.kill_7
    ),
    LEVEL_9("1M", 1_000_000, "8_1KK.json",
        R.drawable.icon_8_past,
        R.drawable.icon_8_future,
        R.drawable.kill_8
    ),
    LEVEL_10("5M", 5_000_000, "9_5KK.json",
        R.drawable.icon_9_past,
        R.drawable.icon_9_future,
        R.drawable.kill_9
    ),
    LEVEL_11("10M", 10_000_000, "10_10KK.json",
        R.drawable.icon_10_past,
        R.drawable.icon_10_future,
        R.drawable.kill_10
    );

    /**
     * For example, LEVEL_9 yields animations/level/8_1KK.json.
     */
    val animationPath: String
        get() = "animations/level/$animationFile"
}
