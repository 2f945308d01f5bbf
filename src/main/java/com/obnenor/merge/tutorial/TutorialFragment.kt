/*
 * Hosts the tutorial pager screen and takes its presenter from the activity scope. When the view
 * is created, it sizes the page indicator from the presenter's page count. It keeps the indicator
 * and the action button label in step with the selected page, and the button either advances or
 * finishes. The presenter delivers pages and rules through updateTutorialPages, which installs a
 * new adapter on the pager.
 */
package com.obnenor.merge.tutorial

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.obnenor.merge.common.mvp.MvpFragment
import com.obnenor.merge.di.activityScope
import com.obnenor.merge.game.R
import com.obnenor.merge.tutorial.rule.RuleInfo
import android.widget.TextView
import com.rd.PageIndicatorView

class TutorialFragment : MvpFragment<TutorialView, TutorialPresenter>(), TutorialView {
    private val scope = activityScope()
    override val presenter: TutorialPresenter by lazy {
        scope.get<TutorialPresenter>()
    }

    /**
     * Only the page-change listener calls this, so until the first page change the button keeps
     * whatever label its layout gives it.
     */
    private fun updateButtonText(isLastPage: Boolean) {
        val text = getString(
            if (isLastPage) R.string.tutorial_buttons_finish
            else R.string.tutorial_buttons_next
        )
        requireView().findViewById<TextView>(R.id.btnNextAction).text = text
    }

    override fun onApplyTopInset(inset: Int, view: View) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<PageIndicatorView>(R.id.pageIndicator).apply {
            count = presenter.getPageCount()
        }

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                requireView().findViewById<PageIndicatorView>(R.id.pageIndicator).selection = position
                updateButtonText(presenter.isLastPage(position))
            }

            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        requireView().findViewById<ViewPager>(R.id.viewPager).apply {
            // Keeps up to three pages on each side of the current one alive, so on page 0 the
            // pages 0 to 3 stay instantiated.
            offscreenPageLimit = 3
        }

        // Reads the pager's current item on each click. Below the last index it scrolls one page
        // forward with animation, and on the last page it hands off to the presenter to finish.
        requireView().findViewById<TextView>(R.id.btnNextAction).setOnClickListener {
            if (!presenter.isLastPage(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)) {
                requireView().findViewById<ViewPager>(R.id.viewPager).apply {
                    setCurrentItem(currentItem + 1, true)
                }
            } else {
                presenter.onFinish()
            }
        }
    }

    override fun updateTutorialPages(pages: Array<Int>, rules: Array<RuleInfo>) {
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = TutorialPagerAdapter(requireContext(), pages, rules)
    }

    override fun getLayoutId(): Int {
        return R.layout.tutorial_fragment
    }


}
