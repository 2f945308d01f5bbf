/*
 * Requests interstitials through AdsController and presents them according to the splash config. A
 * loader splash is shown while the request is queued and hidden on ready, cancel or error. A popup
 * splash opens a loading dialog and keeps the ad's show action in pendingInterShowAction until the
 * dialog's callback runs it. The activity is held weakly from init until onDestroy, and
 * cancellations and errors are logged to the campaign tracker.
 */
package com.obnenor.merge.ads

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.ads.FullScreenAds
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.internal.LoaderSplash
import com.obnenor.gandalf.model.internal.PopupSplash
import com.obnenor.gandalf.model.internal.Splashscreen
import com.obnenor.merge.analytics.AnalyticsTracker
import com.obnenor.merge.ads.dialog.InterLoadingDialog
import com.obnenor.merge.campaigns.CampaignTracker
import com.obnenor.merge.common.splash.SplashViewController

import java.lang.ref.WeakReference

class InterController(
  private val adsController: AdsController,
  private val splashController: SplashViewController,
  private val analytics: AnalyticsTracker,
  private val gandalfAnalytics: CampaignTracker
) : ActivityScoped() {

  /**
   * Holds at most one show action. It is cleared on each new request, after it runs, and on
   * destroy.
   */
  private var pendingInterShowAction: Runnable? = null
  private var activityRef: WeakReference<AppCompatActivity> = WeakReference(null)

  /**
   * Any pending action from an earlier request is dropped first. The request timeout comes from
   * the splash.
   */
  fun requestInter(source: String, splash: Splashscreen, doOnFail: () -> Unit = {}) {
    pendingInterShowAction = null
    adsController.requestInterstitial(object :
      FullScreenAds.RequestCallback(splash.requestTimeoutMillis()) {
      override fun onAddToQueue() {
        // minTime is in seconds and is converted to milliseconds for the loader.
        if (splash is LoaderSplash) {
          splashController.show(splash.minTime.secondsToMillis())
        }
      }

      override fun onReady(wasPrecachedBefore: Boolean, showAction: Runnable?) {
        if (splash is LoaderSplash) {
          splashController.hide()
        }

        // With no activity, or one not yet started, the ad is not shown and its show action is
        // dropped. The loader has already been hidden at this point.
        activityRef.get()?.let { activity ->
          if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return
          }

          when {
            // The popup runs when it is forced or when the ad was not precached. For example,
            // isForced false with wasPrecachedBefore true shows the ad at once.
            splash is PopupSplash && (splash.isForced || !wasPrecachedBefore) -> {
              pendingInterShowAction = showAction
              showPopupSplash(activity, splash.time.secondsToMillis())
            }
            else -> {
              showAction?.run()
            }
          }
        }
      }

      override fun onClick() {
        gandalfAnalytics.logInterstitialClick()
      }

      override fun onCompleteShown() {
        analytics.logInterstitialShown(source)
      }

      override fun onCanceled(cause: Advertizer.CancelCause) {
        gandalfAnalytics.logImpressionFailed(CampaignType.INTERSTITIAL, cancelCauseToFailReason(cause))

        if (splash is LoaderSplash) {
          splashController.hide()
        }
      }

      override fun onError(error: Advertizer.Error) {
        gandalfAnalytics.logImpressionFailed(CampaignType.INTERSTITIAL, errorToFailReason(error))

        // Only the error path calls doOnFail. A cancellation logs and hides the loader but does
        // not call it.
        doOnFail()

        if (splash is LoaderSplash) {
          splashController.hide()
        }
      }
    })
  }

  private fun showPendingInter() {
    // The action is cleared after running, so a repeated dialog callback does nothing.
    pendingInterShowAction?.run()
    pendingInterShowAction = null
  }

  private fun showPopupSplash(activity: AppCompatActivity, displayTime: Long) {
    // The dialog is displayed for displayTime milliseconds, and its callback runs the pending show
    // action.
    InterLoadingDialog.show(activity.supportFragmentManager, displayTime, { showPendingInter() })
  }

  override fun init(activity: AppCompatActivity) {
    super.init(activity)
    activityRef = WeakReference(activity)
  }

  override fun onDestroy() {
    activityRef.clear()
    pendingInterShowAction = null
    super.onDestroy()
  }
}
