/*
 * Callback the presenter uses to open the app's store page.
 */
package com.obnenor.merge.review

import com.obnenor.merge.common.mvp.MvpView

interface RateReviewView : MvpView {
    fun openPlayMarket()
}
