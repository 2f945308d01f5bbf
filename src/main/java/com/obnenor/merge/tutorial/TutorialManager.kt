/*
 * Keeps the tutorial-finished state in a stored game preference and presents the tutorial-complete
 * campaign when finishing.
 */
package com.obnenor.merge.tutorial

import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.campaigns.CampaignsManager
import com.obnenor.merge.prefs.GamePrefs

class TutorialManager (
    private val prefs: GamePrefs,
    private val campaignsManager: CampaignsManager
) {
    private val isTutorialFinishedPref = prefs.tutorialFinished

    fun isTutorialFinished(): Boolean {
        return isTutorialFinishedPref.get()
    }

    /**
     * The flag is stored before the campaign is presented.
     */
    fun finishTutorial() {
        isTutorialFinishedPref.set(true)
        campaignsManager.presentCampaign(CampaignEvent.TUTORIAL_COMPLETE)
    }
}
