/*
 * Declares the one call a tutorial screen must accept, which delivers page layouts together with
 * their matching rules.
 */
package com.obnenor.merge.tutorial

import com.obnenor.merge.common.mvp.MvpView
import com.obnenor.merge.tutorial.rule.RuleInfo

interface TutorialView: MvpView {
    fun updateTutorialPages(pages: Array<Int>, rules: Array<RuleInfo>)
}
