/*
 * Fragment screen for the new-level popup, the view half of an MVP pair. Its presenter is looked
 * up lazily in the activity scope, and clicks on continue, close and the wheel are forwarded to
 * it. The presenter's view calls switch the screen among the level carousel, the fortune wheel and
 * the prize result. The wheel leads to the prize through startWheelSpinning, whose completion
 * callback reports the collected prize back to the presenter.
 */
package com.obnenor.merge.game.progress.popup

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.airbnb.lottie.LottieAnimationView
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.game.level.LevelTable
import com.obnenor.merge.game.progress.view.LevelsCarouselAdapter
import com.obnenor.merge.game.progress.view.LevelsCarouselView
import com.obnenor.merge.game.wheel.model.WheelPrize
import com.obnenor.merge.game.wheel.model.getResultTitle
import com.obnenor.merge.game.wheel.model.hasRefillFactor
import com.obnenor.merge.game.wheel.model.prizeAnimationPath
import com.obnenor.merge.game.wheel.view.WheelFortuneView

class NewLevelPopupFragment : MvpFragment<LevelPopupView, LevelPopupPresenter>(), LevelPopupView {

    override val allowBackPressed = false

    private val presenterDelegate: Lazy<LevelPopupPresenter>

    init {
        // The scope is captured when the fragment is constructed, but the presenter is resolved
        // only on first access of presenter, so it is not created until a click or view callback
        // needs it.
        val scope = activityScope()
        presenterDelegate = lazy { scope.get<LevelPopupPresenter>() }
    }

    // keeps the carousel from reacting to user touches
    private object TouchBlocker : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.continueButton).setOnClickListener { presenter.onContinueClicked() }
        requireView().findViewById<TextView>(R.id.closeButton).setOnClickListener { presenter.onCloseClicked() }
    }

    override fun showPrizeView(prize: WheelPrize) {
        // INVISIBLE keeps the space of the carousel and continue button in the layout, while the
        // wheel and description below are GONE and give up theirs.
        requireView().findViewById<LevelsCarouselView>(R.id.levelsCarouselView)?.visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.continueButton)?.visibility = View.INVISIBLE

        requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.descriptionText)?.visibility = View.GONE

        requireView().findViewById<TextView>(R.id.titleText)?.text = prize.getResultTitle(requireContext())
        requireView().findViewById<LinearLayout>(R.id.prizeLayout)?.visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.prizeLayoutAnimation)?.playAnimation()

        // The refill note appears only when the prize carries a refill factor.
        requireView().findViewById<TextView>(R.id.refillText)?.isVisible = prize.hasRefillFactor

        requireView().findViewById<LottieAnimationView>(R.id.prizeAnimation)?.setAnimation(prize.prizeAnimationPath)
        requireView().findViewById<LottieAnimationView>(R.id.prizeAnimation)?.playAnimation()
    }

    override fun showWheelView(animationPath: String) {
        requireView().findViewById<TextView>(R.id.titleText)?.text = getString(R.string.wheel_result_title)
        requireView().findViewById<TextView>(R.id.descriptionText)?.text = getString(R.string.wheel_spin_description)

        requireView().findViewById<LevelsCarouselView>(R.id.levelsCarouselView)?.visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.continueButton)?.visibility = View.INVISIBLE

        requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)?.apply {
            initWheel(animationPath)
            visibility = View.VISIBLE

            // The listener removes itself before reporting, so repeated taps trigger only one
            // onSpinClicked per showWheelView.
            setOnClickListener {
                setOnClickListener(null)
                presenter.onSpinClicked()
            }
        }
    }

    override fun startWheelSpinning() {
        // The lambda is handed to the wheel; when the wheel invokes it, the presenter is told the
        // prize is collected.
        requireView().findViewById<WheelFortuneView>(R.id.wheelFortuneView)?.startWheelSpinning {
            presenter.onPrizeCollected()
        }
    }

    override fun updateLevelProgressView(score: Int) {
        // A new adapter is built and attached on every call, so the carousel shows only the bars
        // built from this score.
        val levelsCarouselAdapter = LevelsCarouselAdapter(requireContext())

        requireView().findViewById<LevelsCarouselView>(R.id.levelsCarouselView)?.initialize(levelsCarouselAdapter)

        val levelsProgress = LevelTable.buildProgressBars(score)
        levelsCarouselAdapter.setItems(levelsProgress)

        // Touches are consumed so the user cannot scroll the carousel away from the shown
        // progress.
        requireView().findViewById<LevelsCarouselView>(R.id.levelsCarouselView)?.setOnTouchListener(TouchBlocker)
    }

    override fun getLayoutId(): Int = R.layout.fragment_new_level_popup
    override val presenter: LevelPopupPresenter get() = presenterDelegate.value
}
