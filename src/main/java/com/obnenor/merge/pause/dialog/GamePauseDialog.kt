/*
 * Shows the pause screen, with the current score, the highest score, a levels carousel and an
 * optional price banner. Taps are sent either to the injected presenter or to a callback that the
 * parent fragment or the activity supplies. The presenter fills the screen through the
 * GamePauseView methods once the view exists. Restart first asks for confirmation in a child
 * dialog. Both banner targets report the same retry event to the host. Every view access goes
 * through requireView(), so these methods may only run while the fragment has a view.
 */
package com.obnenor.merge.pause.dialog

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.obnenor.merge.animation.format
import com.obnenor.merge.animation.setThrottledClickListener
import com.obnenor.merge.common.base.BaseDialogFragment
import com.obnenor.merge.common.mvp.MvpDialogFragment
import com.obnenor.merge.connectivity.PauseBannerRetryEvent
import com.obnenor.merge.connectivity.RetryEvent
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.game.level.LevelTable
import com.obnenor.merge.game.progress.view.LevelsCarouselAdapter
import com.obnenor.merge.game.progress.view.LevelsCarouselView

class GamePauseDialog : MvpDialogFragment<GamePauseView, GamePausePresenter>(), GamePauseView {

    /**
     * Resolved lazily through the property delegate from the activity scope, not created by this
     * fragment.
     */
    override val presenter: GamePausePresenter by activityScope().inject()

    /**
     * The host implements this to learn when the dialog is closed or a retry is requested. It
     * extends the base dialog callback type so it can be returned from the overridden callback
     * property below.
     */
    interface GamePauseDialogCallback : BaseDialogFragment.DialogCallback {
        fun onCloseRequested()
        fun onRetryRequested(event: RetryEvent)
    }

    interface CallbackProvider {
        fun gamePauseDialogCallback(): GamePauseDialogCallback
    }

    companion object {
        const val TAG = "GamePauseDialog"

        fun create() = GamePauseDialog()
    }

    override fun getLayoutId(): Int = R.layout.dialog_game_pause

    /**
     * Uses INVISIBLE rather than GONE, so the banner keeps its layout space and the rest of the
     * dialog does not shift when it disappears.
     */
    fun hideBanner() {
        requireView().findViewById<ConstraintLayout>(R.id.bannerContainer).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.bannerIcon).visibility = View.INVISIBLE
    }

    override fun isDialogCancelable() = false

    override fun dismissDialog() {
        closeDialog()
    }

    /**
     * The record row becomes visible only when the presenter calls this, which it does only if a
     * maximum score exists.
     */
    override fun updateRecordView(record: Int) {
        requireView().findViewById<LinearLayout>(R.id.recordView).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.tvRecordScore).text =
            "${getString(R.string.your_highest_score)} ${record.format()}"
    }

    /**
     * The adapter's click lambda scrolls the carousel to the tapped item. The carousel is
     * initialized with the adapter before its items are set from LevelTable for this score.
     */
    override fun initLevelsView(score: Int) {
        val adapter = LevelsCarouselAdapter(context!!) { position, _ ->
            requireView().findViewById<LevelsCarouselView>(R.id.levelsCarouselView).smoothScrollToPosition(position)
        }

        requireView().findViewById<LevelsCarouselView>(R.id.levelsCarouselView).initialize(adapter)
        val levels = LevelTable.buildProgressBars(score)
        adapter.setItems(levels)
        requireView().findViewById<LevelsCarouselView>(R.id.levelsCarouselView).visibility = View.VISIBLE
    }

    override fun updateScoreView(score: Int) {
        requireView().findViewById<TextView>(R.id.tvScore).text = score.format()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restart is not immediate: a RestartGameDialog is shown in the child fragment manager,
        // and presenter.restartGame runs only when the user confirms.
        requireView().findViewById<ImageView>(R.id.btnRestart).setOnClickListener {
            RestartGameDialog.showRestartDialog(childFragmentManager) {
                presenter.restartGame()
            }
        }
        // The presenter dismisses the dialog first, and then the host is told. If neither the
        // parent nor the activity is a CallbackProvider, only the dismissal happens.
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            presenter.onCloseClicked()
            callback?.onCloseRequested()
        }
        // Uses a 1000 ms throttled listener rather than a plain one.
        requireView().findViewById<TextView>(R.id.btnContinue).setThrottledClickListener(1000L) {
            presenter.onContinueClicked()
        }
        // The container and its action button both send PauseBannerRetryEvent, so tapping anywhere
        // on the banner behaves the same.
        requireView().findViewById<ConstraintLayout>(R.id.bannerContainer).setOnClickListener {
            callback?.onRetryRequested(PauseBannerRetryEvent)
        }
        requireView().findViewById<TextView>(R.id.btnBannerAction).setOnClickListener {
            callback?.onRetryRequested(PauseBannerRetryEvent)
        }
    }

    fun showBanner(productPrice: String, isPriceVisible: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.bannerContainer).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.bannerIcon).visibility = View.VISIBLE

        // The isVisible setter maps false to GONE, so a hidden price collapses its space, unlike
        // the container. The text is still assigned even when it is hidden.
        requireView().findViewById<TextView>(R.id.bannerMessage).isVisible = isPriceVisible
        requireView().findViewById<TextView>(R.id.bannerMessage).text = productPrice
    }

    // The parent fragment is asked first, then the hosting activity.
    override val callback: GamePauseDialogCallback? get() = when {
        parentFragment is CallbackProvider -> (parentFragment as CallbackProvider).gamePauseDialogCallback()
        activity is CallbackProvider -> (activity as CallbackProvider).gamePauseDialogCallback()
        else -> null
    }

}
