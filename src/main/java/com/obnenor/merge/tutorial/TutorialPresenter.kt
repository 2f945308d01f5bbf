/*
 * Supplies the tutorial's six page layouts and five rules to its view and answers page-count and
 * last-page queries for the pager. On finish, it routes to the game screen and marks the tutorial
 * done. Rule i describes page i, and the last page has no rule. The adapter reads a rule for every
 * page but the last, so rules needs at least layouts.size - 1 entries.
 */
package com.obnenor.merge.tutorial

import com.obnenor.merge.common.mvp.MvpPresenter
import com.obnenor.merge.common.navigation.AppRouter
import com.obnenor.merge.common.navigation.Screens
import com.obnenor.merge.game.R
import com.obnenor.merge.tutorial.rule.RuleInfo

class TutorialPresenter (
    private val router: AppRouter,
    private val tutorialManager: TutorialManager
) : MvpPresenter<TutorialView>() {

    private val layouts = arrayOf(
        R.layout.tutorial_fragment_page_1,
        R.layout.tutorial_fragment_page_2,
        R.layout.tutorial_fragment_page_3,
        R.layout.tutorial_fragment_page_4,
        R.layout.tutorial_fragment_page_5,
        R.layout.tutorial_fragment_page_6
    )

    private val rules = arrayOf(
        RuleInfo(
            R.string.rule_1_title,
            R.string.rule_1_message_1,
            R.string.rule_1_message_2,
            R.drawable.tutorial_image_1
        ),
        RuleInfo(
            R.string.rule_2_title,
            R.string.rule_2_message_1,
            R.string.rule_2_message_2,
            R.drawable.tutorial_image_2
        ),
        RuleInfo(
            R.string.rule_3_title,
            R.string.rule_3_message_1,
            R.string.rule_3_message_2,
            R.drawable.tutorial_image_3
        ),
        RuleInfo(
            R.string.rule_4_title,
            R.string.rule_4_message_1,
            R.string.rule_4_message_2,
            R.drawable.tutorial_image_4
        ),
        RuleInfo(
            R.string.rule_5_title,
            R.string.rule_5_message_1,
            R.string.rule_5_message_2,
            R.drawable.tutorial_image_5
        )
    )

    override fun onViewCreated() {
        super.onViewCreated()
        // Sends both arrays once the view exists, which is what installs the pager adapter.
        view.updateTutorialPages(layouts, rules)
    }

    fun getPageCount(): Int{
        return layouts.size
    }

    /**
     * With six layouts the last index is 5, so only position 5 returns true.
     */
    fun isLastPage(position: Int): Boolean {
        return position == getPageCount() - 1
    }

    fun onFinish() {
        // Navigation happens before finishTutorial stores the flag and presents the campaign.
        router.navigateTo(Screens.gameScreen())
        tutorialManager.finishTutorial()
    }
}
