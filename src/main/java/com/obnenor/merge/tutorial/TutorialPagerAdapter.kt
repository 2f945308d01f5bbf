/*
 * Feeds the tutorial pager one inflated layout per page. Each page except the last is filled with
 * the title, two messages and image of the rule at the same index. The pages are the inflated
 * views themselves, so isViewFromObject compares by identity and destroyItem removes the object as
 * a view.
 */
package com.obnenor.merge.tutorial

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.obnenor.merge.tutorial.rule.RuleInfo
import android.widget.ImageView
import android.widget.TextView
import com.obnenor.merge.game.R

class TutorialPagerAdapter(
    private val context: Context,
    private val layouts: Array<Int>,
    private val rules: Array<RuleInfo>
) : PagerAdapter() {

    /**
     * rules needs at least layouts.size - 1 entries. With six layouts, positions 0 to 4 read
     * rules[0] to rules[4], and position 5 reads none.
     */
    private fun updateViews(view: ViewGroup, position: Int) {
        // The last page has no rule to show
        if (position < layouts.size - 1) {
            view.findViewById<TextView>(R.id.tv_title).setText(rules[position].titleRes)
            view.findViewById<TextView>(R.id.tv_message1).setText(rules[position].message1Res)
            view.findViewById<TextView>(R.id.tv_message2).setText(rules[position].message2Res)
            view.findViewById<ImageView>(R.id.iv_illustration).setImageResource(rules[position].imageRes)
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        return layouts.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * The layout is inflated with attachToRoot set to false and then added by hand; the cast
     * requires each layout's root to be a ViewGroup.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater
            .from(context)
            .inflate(layouts[position], container, false) as ViewGroup
        container.addView(view)

        updateViews(view, position)
        return view
    }
}
