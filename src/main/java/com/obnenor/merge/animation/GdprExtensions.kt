/*
 * Holds two consent helpers. buildGdprFragment fills a GDPRFragment builder with this app's
 * strings, colours, policy link and animation asset and returns the built fragment; it never reads
 * its Config receiver. onConsentApproved subscribes to the consent manager's granted stream and
 * runs an action once consent first becomes true.
 */
package com.obnenor.merge.animation

import android.annotation.SuppressLint
import com.obnenor.core.consent.ConsentManager
import com.obnenor.core.gdpr.ui.GDPRFragment
import com.obnenor.merge.R
import io.reactivex.rxkotlin.subscribeBy

fun GDPRFragment.Config.buildGdprFragment(): GDPRFragment {
    return GDPRFragment.Builder().apply {
        setTitleRes(R.string.gdpr_title)
        setDescriptionRes(R.string.gdpr_description)
        setAcceptButtonText(R.string.accept)
        setPolicyRes(R.string.gdpr_link_description)
        setBackgroundRes(R.color.colorPrimary)
        setIconRes(R.color.colorPrimary)
        setPolicyUrl("https://docs.example/lang/policies/privacy-policy")
        setAnimationPath("animations/consent_animation.json")
        setCloseIconRes(R.color.gdpr_close_icon)
    }.build()
}

@SuppressLint("CheckResult")
fun ConsentManager.onConsentApproved(action: () -> Unit) {
    // Only the first true passes: after the filter every item is true, so distinctUntilChanged
    // drops the rest.
    granted
        .filter { it }
        .distinctUntilChanged()
        .subscribeBy { action() }
}
