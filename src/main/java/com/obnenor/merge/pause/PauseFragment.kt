/*
 * Pause screen that draws the score, the record and a level-progress carousel when PausePresenter
 * calls it, and hands button and back presses to that presenter. The presenter comes from the
 * activity scope instead of being built here. PausePresenter.onViewCreated makes the render calls.
 */
package com.obnenor.merge.pause

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.game.level.LevelTable
import com.obnenor.merge.game.progress.view.LevelsCarouselAdapter
import com.obnenor.merge.pause.dialog.RestartGameDialog
import com.obnenor.merge.animation.format
import com.obnenor.merge.animation.setThrottledClickListener
import android.widget.TextView
import com.obnenor.merge.game.progress.view.LevelsCarouselView

class PauseFragment : MvpFragment<PauseView, PausePresenter>(), PauseView {

    override fun getLayoutId(): Int = R.layout.fragment_pause

    override val presenter: PausePresenter by activityScope().inject()

    /**
     * The view is looked up on every access, so it needs a live view; after onDestroyView,
     * requireView throws.
     */
    private val vRecyclerView get() = requireView().findViewById<LevelsCarouselView>(R.id.vRecyclerView)

    override fun initLevelsView(score: Int) {
        val context = context!!
        // Tapping an item smoothly scrolls the carousel to that item's position; the callback's
        // second argument is ignored.
        val adapter = LevelsCarouselAdapter(context, { pos, _ ->
            vRecyclerView.smoothScrollToPosition(pos)
        })
        vRecyclerView.initialize(adapter)
        // The progress bars come from the current score through LevelTable.
        adapter.setItems(LevelTable.buildProgressBars(score))
    }

    override fun updateRecordView(record: Int) {
        // The record block only becomes visible here, so it keeps its layout state unless the
        // presenter reports a max score.
        requireView().findViewById<View>(R.id.recordView).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRecordScore).text = record.format()
    }

    override fun updateScoreView(score: Int) {
        requireView().findViewById<TextView>(R.id.tvScore).text = score.format()
    }

    override fun onBackPressed() {
        // Unlike the Play button, back does not call router.exit; it only resumes the timer and
        // the campaign.
        presenter.resumeGame()
    }

    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.vRestartBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The restart runs only after the user confirms it in a dialog hosted by the child
                // fragment manager.
                RestartGameDialog.showRestartDialog(childFragmentManager) {
                    presenter.restartGame()
                }
            }
        })
        view.findViewById<View>(R.id.vMenuBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                presenter.openMainMenu()
            }
        })
        // Clicks pass through a 1000 ms throttle, which guards against repeated closeAndResume
        // calls.
        view.findViewById<View>(R.id.btnPlay).setThrottledClickListener(1000L) { presenter.closeAndResume() }
    }
}
