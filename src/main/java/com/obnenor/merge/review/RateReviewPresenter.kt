/*
 * Handles the rate dialog's buttons. Dismissing only logs, while rating records the click so the
 * dialog is no longer due, logs to both trackers and asks the view to open the store.
 */
package com.obnenor.merge.review

import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.common.mvp.MvpPresenter

class RateReviewPresenter(
        private val rateReviewManager: RateReviewManager,
        private val analytics: AnalyticsTracker,
        private val gandalfAnalytics: CampaignTracker
) : MvpPresenter<RateReviewView>() {

    fun onLaterClicked() {
        analytics.logRateReviewShown(buttonTapped = false)
    }

    fun onRateClicked() {
        rateReviewManager.trackRateViewClicked()
        gandalfAnalytics.logRateReviewClick()
        analytics.logRateReviewShown(buttonTapped = true)
        view.openPlayMarket()
    }

}
