/*
 * Shows the end-of-game screen and implements ReviveView for a RevivePresenter taken lazily from
 * the activity Koin scope. The presenter sets the score, level image and record state, then
 * switches between a loading state and a retry state while a reward ad is handled. The view with
 * id F is disabled during loading and enabled again by retry or sharing. One ValueAnimator drives
 * the background level of the ViewSwitcher i2 as a countdown: playReviveAnimation fills it over
 * the given duration, stopReviveAnimation sets it full at once, and displaySharing empties it and
 * moves to the next child.
 */
package com.obnenor.merge.game.finish

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.analytics.model.AdResult
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.game.level.model.LevelInfo
import com.obnenor.merge.animation.format
import com.obnenor.merge.tracking.sharePlainText
import com.obnenor.merge.view.LetterView

class GameFinishFragment : MvpFragment<ReviveView, RevivePresenter>(),
    ReviveView {

    /**
     * Back presses start out blocked, and nothing in this class changes the flag.
     */
    override var allowBackPressed : Boolean = false
    private val koinScope = activityScope()
    /**
     * Resolved on first access, so later reads return that same instance.
     */
    private val presenterLazy : RevivePresenter by lazy { koinScope.get<RevivePresenter>() }
    /**
     * A single animator is reused. playReviveAnimation sets its duration and starts it, and
     * stopReviveAnimation and onDestroyView cancel it.
     */
    private val reviveAnimator = ValueAnimator.ofInt(0, 1000).also { it.interpolator = LinearInterpolator() }

    override fun getLayoutId(): Int {
        return R.layout.layout_finish_screen
    }

    override val presenter: RevivePresenter get() = presenterLazy

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.F).setOnClickListener { presenter.restartGame() }
        requireView().findViewById<LinearLayout>(R.id.I).setOnClickListener { presenter.onPrimaryButtonClicked() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The update listener calls requireView, which throws once the view is gone, so the
        // animator is cancelled here.
        reviveAnimator.cancel()
    }

    /**
     * Disables F, pauses and hides d1, and shows the progress bar e1; showRetry reverses each
     * step.
     */
    override fun showLoading() {
        disableRestart()

        requireView().findViewById<LottieAnimationView>(R.id.d1)?.let {
            it.pauseAnimation()
            it.visibility = View.GONE
        }

        requireView().findViewById<ProgressBar>(R.id.e1)?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * L1 gets new text only when RewardMessages maps the result to a string. For SUCCESS it gets
     * null, so L1 keeps its earlier text, for example the text set by wasHighScore.
     */
    override fun showRetry(rewardResponse: AdResult) {
        enableRestart()
        requireView().findViewById<ProgressBar>(R.id.e1)?.let {
            it.visibility = View.GONE
        }

        requireView().findViewById<LottieAnimationView>(R.id.d1)?.let {
            it.resumeAnimation()
            it.visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.V1).text = getText(R.string.fail_title_again)
        requireView().findViewById<TextView>(R.id.d2)?.text = getText(R.string.fail_message_use_revive)

        val stringId = RewardMessages.toStringRes(rewardResponse)
        stringId?.let {
            requireView().findViewById<TextView>(R.id.L1)?.text = getText(it)
        }

    }

    /**
     * The score goes to T1 formatted and to the LetterView J0 as the raw number.
     */
    override fun setScore(score: Int) {
        requireView().findViewById<TextView>(R.id.T1)?.text = score.format()
        requireView().findViewById<LetterView>(R.id.J0)?.setScore(score)
    }

    override fun updateLevelImage(level: LevelInfo) {
        requireView().findViewById<ImageView>(R.id.z0)?.setImageResource(level.deathImageRes)
    }

    /**
     * Views are hidden with GONE, so they take no layout space. showRetry may later overwrite the
     * d2 and L1 texts set here.
     */
    override fun wasHighScore(state: Boolean) {
        if (state) {
            requireView().findViewById<LottieAnimationView>(R.id.O0)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.A0)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.d2)?.setText(R.string.fail_title_new_record)
            requireView().findViewById<TextView>(R.id.L1)?.setText(R.string.fail_message_new_record)
        } else {
            requireView().findViewById<LottieAnimationView>(R.id.O0)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.A0)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.d2)?.setText(R.string.fail_title_old_record)
            requireView().findViewById<TextView>(R.id.L1)?.setText(R.string.fail_message_old_record)
        }
    }

    override fun setAdButtonVisible(visible: Boolean) {
        requireView().findViewById<ImageView>(R.id.s0)?.let {
            // INVISIBLE keeps the icon's layout space, so the views around it do not shift.
            it.visibility = if (visible) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
    }

    override fun displaySharing() {
        requireView().findViewById<LinearLayout>(R.id.I)?.background?.setTint(Color.argb(255, 88, 199, 105)) //58c769
        requireView().findViewById<ViewSwitcher>(R.id.i2)?.let {
            // Level 0 empties the countdown background before the switcher shows its next child.
            it.background.level = 0
            it.showNext()
        }
        enableRestart()
    }

    override fun playReviveAnimation(duration: Long) {
        requireView().findViewById<LinearLayout>(R.id.I)?.background?.setTint(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        // The animated value runs from 0 to 1000 and is scaled by 10 to a drawable level. For
        // example, halfway through a 10000 ms duration the value is 500, so the level is 5000.
        reviveAnimator.apply {
            this.duration = duration
            addUpdateListener { animation ->
                requireView().findViewById<ViewSwitcher>(R.id.i2)?.let {
                    // animated value 0..1000 mapped onto the drawable level range 0..10000
                    it.background?.level = (animation.animatedValue as Int) * 10
                }
            }
            // The animation runs once and does not repeat.
            this.repeatCount = 0
            start()
        }
    }

    /**
     * Cancelling leaves the level where it stopped, so after the listeners are removed the level
     * is set to full (10000) directly.
     */
    override fun stopReviveAnimation() {
        reviveAnimator.cancel()
        reviveAnimator.removeAllUpdateListeners()
        requireView().findViewById<ViewSwitcher>(R.id.i2)?.let {
            it.background?.level = 10000
        }
    }

    override fun shareScore(score: Int) {
        // Does nothing when the fragment is not attached to an activity. Otherwise it shares the
        // share_text string with the formatted score, followed by a fixed second line.
        activity?.let {
            it.sharePlainText("${getString(R.string.share_text, score.format())}\nhttps://go.onelink.me/app/ONELINK_ID")
        }

    }

    /**
     * The lookup is null-checked, so a missing F is ignored here.
     */
    private fun disableRestart() {
        requireView().findViewById<LinearLayout>(R.id.F)?.let {
            it.isEnabled = false
        }
    }

    private fun enableRestart() {
        requireView().findViewById<LinearLayout>(R.id.F)?.let {
            it.isEnabled = true
        }
    }

}
