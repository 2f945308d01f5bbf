// Stand-in for AppLovin MAX's MaxAdView (banner): a plain dark strip once an ad is loaded; loads go to
// StandInAdServer, and auto refresh reloads every StandInAdServer.BANNER_REFRESH_MS.
package com.applovin.mediation.ads

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener

class MaxAdView(private val adUnitId: String, activity: Activity) : FrameLayout(activity) {

    private var listener: MaxAdViewAdListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loading: Runnable? = null
    private var autoRefresh = true
    private val refresh = Runnable { loadAd() }

    /**
     * This stub only ever calls onAdLoaded and onAdLoadFailed on this listener, so a tap on the
     * strip never reaches onAdClicked, unlike a MAX banner, which reports clicks.
     */
    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        if (loading != null) return
        mainHandler.removeCallbacks(refresh)
        loading = StandInAdServer.answer(adUnitId, MaxAdFormat.BANNER,
            { ad -> loading = null; setBackgroundColor(Color.DKGRAY); listener?.onAdLoaded(ad); scheduleRefresh() },
            { code -> loading = null; listener?.onAdLoadFailed(adUnitId, code); scheduleRefresh() }
        ).also { mainHandler.postDelayed(it, StandInAdServer.LOAD_MS) }
    }

    private fun scheduleRefresh() {
        if (autoRefresh && loading == null) {
            mainHandler.removeCallbacks(refresh)
            mainHandler.postDelayed(refresh, StandInAdServer.BANNER_REFRESH_MS)
        }
    }

    fun startAutoRefresh() {
        autoRefresh = true
        scheduleRefresh()
    }

    fun stopAutoRefresh() {
        autoRefresh = false
        mainHandler.removeCallbacks(refresh)
    }

    fun destroy() {
        listener = null
        autoRefresh = false
        mainHandler.removeCallbacksAndMessages(null)
        loading = null
    }
}
