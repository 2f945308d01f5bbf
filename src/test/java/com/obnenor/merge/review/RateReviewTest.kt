/*
 * Offers the rate-review dialog twice through RateReviewManager. Closing it with close_rate_review
 * keeps shouldShowReviewDialog true, so it can be offered again. Tapping rate_us starts an
 * ACTION_VIEW intent for the app's store page, closes the dialog and sets shouldShowReviewDialog
 * to false.
 */
package com.obnenor.merge.review

import android.content.Intent
import android.widget.TextView
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.game.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RateReviewTest : AppScreenTest() {

    @Test
    fun laterKeepsTheOfferRateOpensTheStorePageAndEndsIt() {
        launch()
        val reviews = scoped<RateReviewManager>()
        assertTrue(reviews.shouldShowReviewDialog)

        RateReviewDialog.show(activity.supportFragmentManager)
        idle()
        val dialog = shown<RateReviewDialog>()!!
        // The title is a format string filled with app_name.
        assertEquals(app.getString(2131820925, app.getString(R.string.app_name)), dialog.view<TextView>(R.id.tvTitle).text)
        dialog.click(R.id.close_rate_review)
        assertNull(shown<RateReviewDialog>())
        assertTrue(reviews.shouldShowReviewDialog)

        RateReviewDialog.show(activity.supportFragmentManager)
        idle()
        shown<RateReviewDialog>()!!.click(R.id.rate_us)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link must carry the app's package name.
        assertTrue(store.dataString!!.contains("com.obnenor.merge.game"))
        assertFalse(reviews.shouldShowReviewDialog)
        assertNull(shown<RateReviewDialog>())
    }
}
