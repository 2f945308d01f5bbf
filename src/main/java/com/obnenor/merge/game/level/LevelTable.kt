/*
 * Maps points to LevelInfo thresholds and builds progress-bar data per level. buildProgressBars
 * sorts levels by points and gives each bar a type from its position, a state from points and a
 * fill that runs between the midpoints around its threshold.
 */
package com.obnenor.merge.game.level

import com.obnenor.merge.game.level.model.LevelInfo
import com.obnenor.merge.game.level.model.LevelItemData
import com.obnenor.merge.game.level.model.LevelState
import com.obnenor.merge.game.progress.view.LevelProgressBar
import kotlin.math.min

internal object LevelTable {
    fun levelForPoints(points: Int): LevelInfo {
        // Returns the last level in declaration order whose threshold is at or below points, or
        // LEVEL_1 when none is.
        var prev = LevelInfo.LEVEL_1
        LevelInfo.values().forEach { level ->
            if (points >= level.points)
                prev = level
        }
        return prev
    }

    private fun <T> isLastIndex(i: Int, list: List<T>): Boolean = list.size - 1 == i

    fun crossesThreshold(oldPoints: Int, newPoints: Int): Boolean {
        LevelInfo.values().forEach { level ->
            if (oldPoints + 1 <= level.points && newPoints >= level.points)
                return true
        }
        return false
    }

    class PointsComparator : Comparator<LevelInfo> {
        override fun compare(o1: LevelInfo, o2: LevelInfo): Int = compareValues(o1.points, o2.points)
    }

    fun buildProgressBars(points: Int): List<LevelItemData> {
        val levels = LevelInfo.values().sortedWith(PointsComparator())
        val result = mutableListOf<LevelItemData>()

        levels.forEachIndexed { i, level ->
            val barType = when (i) {
                0 -> LevelProgressBar.BarType.START
                levels.size - 1 -> LevelProgressBar.BarType.END
                else -> LevelProgressBar.BarType.INTERMEDIATE
            }

            val state = when {
                points < level.points -> LevelState.LOCKED

                // ACTIVE marks the highest reached level: the last one, or one whose next
                // threshold is still above points; reached levels below it are INACTIVE.
                isLastIndex(i, levels) ||
                        !(points >= levels[i + 1].points) -> LevelState.ACTIVE

                else -> LevelState.INACTIVE
            }

            val fill = when {
                i == 0 -> {
                    // The first bar runs from zero to half the gap up: levels at 0 and 100 give
                    // halfStep 50, so 25 points fill 50%, and the min below caps larger values.
                    val halfStep = (levels[i + 1].points - level.points) / 2
                    val nextUnlockPoints = halfStep
                    ((points * 100f) / nextUnlockPoints)
                }
                isLastIndex(i, levels) -> {
                    val halfStep = (level.points - levels[i - 1].points) / 2
                    val prevUnlockPoints = level.points - halfStep
                    when {
                        points <= prevUnlockPoints -> 0F
                        points < level.points -> ((points - prevUnlockPoints) * 100f) / halfStep
                        else -> 100F
                    }
                }
                else -> {
                    val halfStepPrev = (level.points - levels[i - 1].points) / 2
                    val prevUnlockPoints = level.points - halfStepPrev
                    val halfStepNext = (levels[i + 1].points - level.points) / 2
                    val nextUnlockPoints = level.points + halfStepNext
                    // Both halves are integer-truncated; e.g. levels 0, 100, 300 make this bar 0%
                    // up to 50 points, 25% at 75, 75% at 150 and 100% above 200.
                    when {
                        points <= prevUnlockPoints -> 0F
                        points <= nextUnlockPoints -> {
                            when {
                                points >= level.points -> 50 + ((points - level.points) * 50f / halfStepNext)
                                else -> ((points - prevUnlockPoints) * 50f / halfStepPrev)
                            }
                        }
                        else -> 100F
                    }
                }
            }

            result.add(LevelItemData(level, state, min(fill, 100F), barType))
        }

        return result
    }
}
