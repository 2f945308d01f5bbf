/*
 * Shows the refill-booster dialog for the BoosterType passed in its arguments and forwards button
 * taps to a RefillPresenter taken from the activity scope. The presenter drives the layout through
 * three states: started (title, message and two action buttons), progress (spinner) and error
 * (message plus a retry text). Each state method sets visibility on the same fixed set of view
 * ids, so adding a view means updating all three. The state methods return early when the fragment
 * is not added.
 */
package com.obnenor.merge.game.boosters.dialog.refill

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.common.mvp.MvpDialogFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.game.actions.boosters.BoosterType

class RefillBoosterDialog : MvpDialogFragment<RefillView, RefillPresenter>(), RefillView {

    private val scope = activityScope()
    /**
     * Resolved on first access, so the scope lookup waits until the presenter is first used.
     */
    private val presenterDelegate by lazy { scope.get<RefillPresenter>() }

    protected override val presenter: RefillPresenter get() = presenterDelegate

    /**
     * Read from the arguments bundle under EXTRA_SOURCE on every access rather than stored.
     */
    override val source: BoosterType
        get() = arguments?.getSerializable(EXTRA_SOURCE) as BoosterType

    /**
     * Reports to the base dialog class that this dialog is not cancelable.
     */
    override fun isDialogCancelable() = false

    override val ctx get() = context!!

    override fun getLayoutId(): Int = R.layout.dialog_refill_booster

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.r).setOnClickListener { closeDialog() }
        // Both B and G request a rewarded video; G is made visible only by showErrorViews, where
        // it serves as the retry action.
        requireView().findViewById<LinearLayout>(R.id.B).setOnClickListener { presenter.requestRewardedVideo() }
        requireView().findViewById<LinearLayout>(R.id.N).setOnClickListener { presenter.presentCampaign() }
        requireView().findViewById<TextView>(R.id.G).setOnClickListener { presenter.requestRewardedVideo() }
    }

    override fun setBoosterAnimation(path: String) {
        // The Lottie asset path is set and played at once, so each call restarts playback with the
        // new animation.
        requireView().findViewById<LottieAnimationView>(R.id.h)?.let {
            it.setAnimation(path)
            it.playAnimation()
        }
    }

    override fun setTitle(title: String) {
        // Unlike the state methods, this has no isAdded guard, so calling it after the view is
        // gone makes requireView throw.
        requireView().findViewById<TextView>(R.id.d2)?.text = title
    }

    override fun setMessage(message: String) {
        requireView().findViewById<TextView>(R.id.L1)?.text = message
    }

    override fun showProgress() {
        // The presenter can call back after the fragment is detached, and requireView would then
        // throw, so the call is dropped.
        if (!isAdded) return
        requireView().findViewById<ProgressBar>(R.id.Y0)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.B)?.visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.N)?.visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.G)?.visibility = View.INVISIBLE
    }

    /**
     * Restores the initial layout, which also clears an earlier error state by hiding G1, F1 and
     * G.
     */
    override fun showStartedViews() {
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.d2)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.L1)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.B)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.N)?.visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.Y0)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.G1)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.F1)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.G)?.visibility = View.GONE
    }

    override fun showErrorViews(@StringRes messageResId: Int) {

        if (!isAdded) return

        // The error text is resolved with getString, which needs the fragment to be attached, so
        // it comes after the isAdded check.
        requireView().findViewById<TextView>(R.id.F1)?.text = getString(messageResId)
        requireView().findViewById<TextView>(R.id.G1)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.F1)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.G)?.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the title, message and buttons in the layout, so the
        // dialog's size stays the same while the error shows.
        requireView().findViewById<TextView>(R.id.d2)?.visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.L1)?.visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.B)?.visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.N)?.visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(R.id.Y0)?.visibility = View.GONE

    }

    override fun close() {
        closeDialog()
    }

    companion object {

        /**
         * Key under which the BoosterType is read back as source.
         */
        private const val EXTRA_SOURCE = "EXTRA_SOURCE"

        private const val TAG = "RefillBoosterDialog"
    }
}
