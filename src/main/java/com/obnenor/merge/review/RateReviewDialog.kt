/*
 * Dialog asking the player to rate the app. Each button reports to RateReviewPresenter first and
 * then closes the dialog, so the presenter can call back openPlayMarket while the dialog is still
 * attached.
 */
package com.obnenor.merge.review

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.obnenor.merge.common.mvp.MvpDialogFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.animation.openPlayMarket

class RateReviewDialog : MvpDialogFragment<RateReviewView, RateReviewPresenter>(),
    RateReviewView {

    override val presenter: RateReviewPresenter by activityScope().inject()

    override fun getLayoutId(): Int = R.layout.dialog_rate_review

    override fun isDialogCancelable() = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title fills the app name into its format string.
        requireView().findViewById<TextView>(R.id.tvTitle)
                .text = getString(R.string.rate_review_title, getString(R.string.app_name))
        requireView().findViewById<ImageView>(R.id.close_rate_review).setOnClickListener {
            presenter.onLaterClicked()
            closeDialog()
        }
        requireView().findViewById<TextView>(R.id.rate_us).setOnClickListener {
            presenter.onRateClicked()
            closeDialog()
        }
    }

    override fun openPlayMarket() {
        // activity is null once the fragment is detached, and in that case the safe call skips
        // opening the store.
        activity?.openPlayMarket("com.obnenor.merge.game")
    }

    companion object {

        private const val TAG = "RateReviewDialog"

        fun show(fragmentManager: FragmentManager) {
            // The tag lookup stops repeated calls from stacking a second copy of the dialog.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                RateReviewDialog().show(fragmentManager, TAG)
            }
        }
    }

}
