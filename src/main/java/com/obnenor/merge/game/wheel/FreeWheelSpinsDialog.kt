/*
 * Shows a fortune-wheel dialog that the presenter drives through the WheelView callbacks.
 * updateWheelViewState routes each state to the limited path (free spins or a rewarded-video
 * button) or the unlimited path (spin now, or a countdown to expiry). A spin hides the close
 * button and clears click handlers, asks the presenter to start, animates the wheel, then reports
 * back through onSpinFinished. When the presenter sends a prize, the wheel controls give way to
 * the prize layout. The caller's callback is held in resultListener until the dialog closes.
 */
package com.obnenor.merge.game.wheel

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.common.mvp.MvpDialogFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.game.wheel.model.LimitedState
import com.obnenor.merge.game.wheel.model.UnlimitedState
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.WheelState
import com.obnenor.merge.game.wheel.model.getResultTitle
import com.obnenor.merge.game.wheel.model.hasRefillFactor
import com.obnenor.merge.game.wheel.model.prizeAnimationPath
import com.obnenor.merge.game.wheel.model.wheelAnimationPath
import com.obnenor.merge.game.wheel.view.WheelFortuneView
import com.obnenor.merge.view.WheelButton
import java.util.concurrent.TimeUnit

class FreeWheelSpinsDialog : MvpDialogFragment<WheelView, WheelPresenter>(), WheelView {
    /**
     * Set by showWithResult and cleared by closeDialog, so reportResult cannot deliver a prize
     * after the dialog has closed.
     */
    private var resultListener: ResultListener? = null
    /**
     * Defaults to false. It is returned by isDialogCancelable, so the dialog only becomes
     * cancelable after setDialogCancelable(true).
     */
    private var dialogCancelable: Boolean = false

    private val scope = activityScope()
    /**
     * Resolved from the activity scope on first access, which happens through the presenter
     * override.
     */
    private val wheelPresenter: WheelPresenter by lazy {
        scope.get()
    }
    /**
     * Holds the single running countdown so a restart or onDestroyView can cancel it.
     */
    private var startTimer: CountDownTimer? = null

    /**
     * Formats the time as HH:MM:SS by subtracting whole hours from the minutes and whole minutes
     * from the seconds. For example, 3,725,000 ms gives 1 h, 62−60 = 2 min and 3725−3720 = 5 s, so
     * the text is "01:02:05".
     */
    private fun formatTimeLeft(millis: Long): String {
        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(millis),
            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(millis)
            ),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(millis)
            )
        )
    }

    /**
     * Arms the counter-mode spin button and the wheel itself so that either one starts a spin, and
     * hides the ad button.
     */
    private fun initFreeSpinViews(spinsCount: Int) {
        requireView().findViewById<WheelButton>(R.id.spinButton)?.apply {
            visibility = View.VISIBLE
            isEnabled = true
            counter = spinsCount
            mode = WheelButton.Mode.COUNTER
            text = String.format("%s", getString(R.string.wheel_of_fortune_spin))
            setOnClickListener {
                initiateWheelSpin()
            }
        }

        requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)?.setOnClickListener { initiateWheelSpin() }

        requireView().findViewById<WheelButton>(R.id.adSpinButton)?.apply {
            isVisible = false
        }
    }

    /**
     * A limited state offers free spins while they are available. Otherwise it falls back to the
     * rewarded-video button.
     */
    private fun initLimitedWheelState(limitedState: LimitedState) {
        requireView().findViewById<TextView>(R.id.titleTextView)?.text =
            getString(R.string.wheel_of_fortune_title)
        requireView().findViewById<TextView>(R.id.subtitleTextView)?.text =
            getString(R.string.wheel_of_fortune_subtitle)

        if (limitedState.isAvailable) {
            initFreeSpinViews(limitedState.count)
        } else {
            initRewardedViews()
        }
    }

    private fun initRewardedViews() {
        requireView().findViewById<WheelButton>(R.id.spinButton)?.apply {
            isVisible = false
        }
        requireView().findViewById<WheelButton>(R.id.adSpinButton)?.apply {
            visibility = View.VISIBLE
            mode = WheelButton.Mode.AD
            // The listener removes itself before asking for a video, so repeated taps send only
            // one request. showLoadingError is what sets up the button again.
            setOnClickListener {
                setOnClickListener(null)
                presenter.requestFreeSpinsVideo()
            }
        }
    }

    /**
     * Enables or disables the button and wheel to match availability. When the wheel is
     * unavailable, the title becomes the wait text, the subtitle is hidden, and the button shows
     * the countdown instead of a spin label.
     */
    private fun initUnlimitedWheelState(wheelState: UnlimitedState) {
        val spinButton = requireView().findViewById<WheelButton>(R.id.spinButton)
        spinButton?.isEnabled = wheelState.isAvailable
        val wheelView = requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)
        wheelView?.isEnabled = wheelState.isAvailable
        if (wheelState.isAvailable) {
            requireView().findViewById<TextView>(R.id.titleTextView)?.text =
                getString(R.string.wheel_of_fortune_title)
            requireView().findViewById<TextView>(R.id.subtitleTextView)?.apply {
                text = getString(R.string.wheel_of_fortune_subtitle)
                isVisible = true
            }
            spinButton?.apply {
                mode = WheelButton.Mode.COUNTER
                // The counter comes from the presenter's initialFreeSpins, not from the state.
                counter = presenter.initialFreeSpins
                text = String.format("%s", getString(R.string.wheel_of_fortune_spin))
                setOnClickListener {
                    initiateWheelSpin()
                }
            }
            wheelView?.setOnClickListener { initiateWheelSpin() }
        } else {
            requireView().findViewById<TextView>(R.id.titleTextView)?.text =
                getString(R.string.wheel_of_fortune_wait)
            requireView().findViewById<TextView>(R.id.subtitleTextView)?.apply {
                isVisible = false
            }
            spinButton?.apply {
                mode = WheelButton.Mode.WAITING
            }
            startCountDownTimer(wheelState)
        }
    }

    /**
     * Hides the close button and clears the wheel and button handlers before notifying the
     * presenter, so a second tap cannot start an overlapping spin. reportResult shows the close
     * button again.
     */
    private fun initiateWheelSpin() {
        requireView().findViewById<ImageView>(R.id.closeButton)?.isVisible = false
        requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)?.setOnClickListener(null)
        requireView().findViewById<WheelButton>(R.id.spinButton)?.apply {
            isEnabled = false
            setOnClickListener(null)
        }
        presenter.onSpinStart()
    }

    /**
     * Counts down from expiryMillis minus now, ticking every 1000 ms. For an expiry 90 s away, the
     * first tick shows about "00:01:30". When the countdown ends, the same state object goes back
     * through updateWheelViewState.
     */
    private fun startCountDownTimer(wheelState: UnlimitedState) {
        // Cancels any earlier countdown first so that two timers never write to the button at
        // once.
        startTimer?.cancel()
        startTimer =
            object : CountDownTimer(wheelState.expiryMillis - System.currentTimeMillis(), 1000) {
                override fun onFinish() {
                    updateWheelViewState(wheelState)
                }

                override fun onTick(millisUntilFinished: Long) {
                    requireView().findViewById<WheelButton>(R.id.spinButton)?.text =
                        formatTimeLeft(millisUntilFinished)
                }
            }.start()
    }

    override fun closeDialog() {
        // Drops the listener before the base close runs, so a late result goes nowhere.
        resultListener = null
        super.closeDialog()
    }

    override fun initWheelView(wheelPrize: WheelPrize) {
        requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)
            ?.initWheel(wheelPrize.wheelAnimationPath)
    }

    override fun isDialogCancelable(): Boolean {
        return dialogCancelable
    }

    /**
     * Cancelling here stops ticks and onFinish, both of which call requireView, from running once
     * the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        startTimer?.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Closing through this button first tells the presenter that the spin was closed. The
        // prize close button below only dismisses the dialog.
        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            presenter.onSpinClosed()
            closeDialog()
        }
        requireView().findViewById<TextView>(R.id.prizeCloseButton).setOnClickListener {
            closeDialog()
        }
    }

    /**
     * Hands the prize to the caller and shows the close button again, which initiateWheelSpin had
     * hidden.
     */
    override fun reportResult(prize: WheelPrize) {
        resultListener?.onResult(prize)
        requireView().findViewById<ImageView>(R.id.closeButton)?.isVisible = true
    }

    fun setDialogCancelable(dialogCancelable: Boolean) {
        this.dialogCancelable = dialogCancelable
    }

    /**
     * Replaces the spinner with the out-of-spins title and the given message. It then turns the ad
     * button into a one-shot retry that asks for the video again.
     */
    override fun showLoadingError(messageResId: Int) {
        requireView().findViewById<ProgressBar>(R.id.loadingProgressBar)?.isVisible = false
        requireView().findViewById<TextView>(R.id.titleTextView)?.apply {
            text = getString(R.string.free_spins_out_title)
            visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.subtitleTextView)?.apply {
            text = getString(messageResId)
            visibility = View.VISIBLE
        }
        requireView().findViewById<WheelButton>(R.id.adSpinButton)?.apply {
            this.text = this@FreeWheelSpinsDialog.getString(R.string.retry)
            this.mode = WheelButton.Mode.AD_RETRY
            setOnClickListener {
                setOnClickListener(null)
                presenter.requestFreeSpinsVideo()
            }
        }
    }

    /**
     * The title and subtitle become INVISIBLE rather than GONE, so the layout keeps their space
     * while the spinner shows. updateWheelViewState makes them visible again.
     */
    override fun showLoadingProgress() {
        requireView().findViewById<ProgressBar>(R.id.loadingProgressBar)?.isVisible = true
        requireView().findViewById<TextView>(R.id.titleTextView)?.visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.subtitleTextView)?.visibility = View.INVISIBLE
    }

    /**
     * Hides every wheel control, swaps in the prize layout and plays both animations. The
     * refill-factor text shows only when the prize has a refill factor.
     */
    override fun showPrizeView(prize: WheelPrize) {
        requireView().findViewById<ImageView>(R.id.closeButton)?.isVisible = false
        requireView().findViewById<TextView>(R.id.prizeCloseButton)?.isVisible = true
        requireView().findViewById<WheelButton>(R.id.spinButton)?.isVisible = false
        requireView().findViewById<WheelButton>(R.id.adSpinButton)?.isVisible = false
        requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)?.isVisible = false
        requireView().findViewById<TextView>(R.id.subtitleTextView)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.titleTextView)?.text =
            prize.getResultTitle(
                context!!
            )
        requireView().findViewById<RelativeLayout>(R.id.prizeLayout)?.isVisible = true
        requireView().findViewById<LottieAnimationView>(R.id.prizeBackgroundAnimation)?.playAnimation()
        requireView().findViewById<TextView>(R.id.refillFactorTextView)?.isVisible = prize.hasRefillFactor
        requireView().findViewById<LottieAnimationView>(R.id.prizeAnimationView)?.apply {
            setAnimation(prize.prizeAnimationPath)
        }?.playAnimation()
    }

    override fun startWheelSpinning() {
        // The completion lambda passes the end of the animation to the presenter, which decides
        // what to show next.
        requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)?.startWheelSpinning {
            presenter.onSpinFinished()
        }
    }

    /**
     * First undoes the hiding done by showLoadingProgress, then dispatches by state type. A
     * WheelState that is neither Limited nor Unlimited changes only those three visibilities.
     */
    override fun updateWheelViewState(state: WheelState) {
        requireView().findViewById<TextView>(R.id.titleTextView)?.isVisible = true
        requireView().findViewById<TextView>(R.id.subtitleTextView)?.isVisible = true
        requireView().findViewById<ProgressBar>(R.id.loadingProgressBar)?.isVisible = false
        when (state) {
            is LimitedState -> {
                initLimitedWheelState(state)
            }
            is UnlimitedState -> {
                initUnlimitedWheelState(state)
            }
        }
    }

    interface ResultListener {
        fun onResult(prize: WheelPrize)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_fortune_wheel
    }

    override val presenter: WheelPresenter
        get() = wheelPresenter

    companion object Launcher {
        private const val TAG = "FreeWheelSpinDialog"

        fun show(fragmentManager: FragmentManager, onWellComplete: (WheelPrize) -> Unit) {
            // If a dialog with this tag is already registered, the call returns, so repeated calls
            // do not stack dialogs.
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            FreeWheelSpinsDialog().showWithResult(fragmentManager, TAG, onWellComplete)
        }
    }

    /**
     * Shows the dialog, then wraps the lambda as the ResultListener that reportResult invokes.
     */
    fun showWithResult(manager: FragmentManager, tag: String?, onWellComplete: (WheelPrize) -> Unit) {
        show(manager, tag)
        resultListener = object : ResultListener {
            override fun onResult(prize: WheelPrize) {
                onWellComplete(prize)
            }
        }
    }
}
