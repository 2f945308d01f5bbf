/*
 * Shows a non-cancelable attention screen, logs it to analytics and closes itself after a display
 * time. show passes the time through the fragment's arguments and wraps the caller's action as the
 * dismiss listener. Creating the view starts a timer that calls closeDialog. Destroying the view
 * cancels that timer.
 */
package com.obnenor.merge.ads.dialog

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.fragment.app.FragmentManager
import com.obnenor.merge.R
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.common.base.BaseDialogFragment
import org.koin.android.ext.android.get

class InterLoadingDialog : BaseDialogFragment() {
    companion object {
        private const val TAG = "InterLoadingDialog"
        private const val DEFAULT_DISPLAY_TIME = 3000L
        private const val EXTRA_DISPLAY_TIME = "EXTRA_DISPLAY_TIME"

        /**
         * The display time goes into arguments, which the framework keeps when it recreates the
         * fragment.
         */
        fun show(fragmentManager: FragmentManager, displayTime: Long, dismissAction: () -> Unit) {
            val dialog = InterLoadingDialog().apply {
                arguments = Bundle().also {
                    it.putLong(EXTRA_DISPLAY_TIME, displayTime)
                }
                dismissDialogListener = { dismissAction() }
            }
            dialog.show(fragmentManager, TAG)
        }
    }

    private val analytics by lazy { get<AnalyticsTracker>() }
    /**
     * Handler() uses the looper of the thread that creates the dialog, so closeDialog runs on that
     * thread.
     */
    private val handler = Handler()

    /**
     * Falls back to 3000 ms when there are no arguments or the key is missing.
     */
    private val displayTime: Long
        get() = arguments?.getLong(EXTRA_DISPLAY_TIME, DEFAULT_DISPLAY_TIME) ?: DEFAULT_DISPLAY_TIME

    override fun getLayoutId(): Int = R.layout.activity_meta_slpash

    /**
     * Back presses and outside taps don't dismiss it; only the timed close in code ends it here.
     */
    override fun isDialogCancelable(): Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        analytics.logInterstitialAttentionScreen()
        // The timer starts each time the view is created, so a recreated dialog waits the full
        // displayTime again; a destroyed view drops its pending close.
        handler.postDelayed({ closeDialog() }, displayTime)
    }

    override fun onDestroyView() {
        // The null token removes every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
