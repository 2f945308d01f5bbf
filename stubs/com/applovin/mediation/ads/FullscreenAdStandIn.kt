// Not an AppLovin class: the shared part of the MaxInterstitialAd and MaxRewardedAd stand-ins. A loaded
// ad shows as an empty full-screen dialog (a tap on it is a click); it completes after
// StandInAdServer.SHOW_MS and closes itself, or closes at once when the user backs out (no reward then).
package com.applovin.mediation.ads

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener

abstract class FullscreenAdStandIn(
    private val adUnitId: String,
    private val format: MaxAdFormat,
    private val activity: Activity,
) {
    protected var adListener: MaxAdListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var loading: Runnable? = null
    private var loadedAd: MaxAd? = null
    private var dialog: Dialog? = null

    val isReady: Boolean
        get() = loadedAd != null

    fun loadAd() {
        if (loading != null || loadedAd != null) return
        loading = StandInAdServer.answer(adUnitId, format,
            { ad -> loading = null; loadedAd = ad; adListener?.onAdLoaded(ad) },
            { code -> loading = null; adListener?.onAdLoadFailed(adUnitId, code) }
        ).also { handler.postDelayed(it, StandInAdServer.LOAD_MS) }
    }

    fun showAd() {
        val ad = loadedAd ?: return
        loadedAd = null
        val screen = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val complete = Runnable { onCompleted(ad); screen.dismiss() }
        screen.setContentView(View(activity).apply { setOnClickListener { adListener?.onAdClicked(ad) } })
        screen.setOnShowListener {
            adListener?.onAdDisplayed(ad)
            onStarted(ad)
            handler.postDelayed(complete, StandInAdServer.SHOW_MS)
        }
        screen.setOnDismissListener {
            handler.removeCallbacks(complete)
            dialog = null
            adListener?.onAdHidden(ad)
        }
        dialog = screen
        screen.show()
    }

    protected open fun onStarted(ad: MaxAd) {}

    protected open fun onCompleted(ad: MaxAd) {}

    fun destroy() {
        adListener = null
        handler.removeCallbacksAndMessages(null)
        loading = null
        loadedAd = null
        dialog?.dismiss()
    }
}
