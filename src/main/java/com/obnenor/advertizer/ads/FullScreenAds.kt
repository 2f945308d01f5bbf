package com.obnenor.advertizer.ads

import android.app.ActivityManager
import androidx.annotation.CallSuper
import com.obnenor.advertizer.Advertizer
import h.a.d0.b.a_2
import h.a.e0.b
import h.a.f0.g_2
import h.a.w

/**
 * Holds at most one RequestCallback. A new requestShow cancels the current flow with NEW_REQUEST
 * before storing the new callback.
 */
abstract class FullScreenAds(
    private val requestShowObserver: w<Type>?,
    impressionListener: ImpressionListener
) : BaseAds(impressionListener) {

    private var request: RequestCallback? = null
    protected val onClick = h.a.m0.b.e<Long>()
    protected var flowDisposable: b? = null

    enum class Type { INTERSTITIAL, REWARDED }

    open class RequestCallback(
        val timeOutSec: Long? = null,
        val isPreCache: Boolean = false
    ) {
        open fun onCanceled(cause: Advertizer.CancelCause) {}
        open fun onAddToQueue() {}
        open fun onReady(isPreloaded: Boolean, showAction: Runnable? = null) {}
        open fun onError(error: Advertizer.Error) {}
        open fun onStartShow() {}
        open fun onClosed(completed: Boolean) {}
        open fun onCompleteShown() {}
        open fun onClick() {}
    }

    abstract val adType: Type

    abstract fun isOnScreen(): Boolean

    fun cancel(cancelCause: Advertizer.CancelCause? = null) {

        // onCanceled fires only while a flow is still live. The stored request is cleared either
        // way.
        if (flowDisposable != null && !flowDisposable!!.isDisposed) {
            flowDisposable?.dispose()
            request?.onCanceled(cancelCause ?: Advertizer.CancelCause.MANUAL)
        }
        disposeRequest()
    }

    @CallSuper
    open fun disposeRequest() {
        request = null
    }

    /**
     * True only while flowDisposable is set and not disposed. A stored request without a live flow
     * counts as none.
     */
    fun hasRequest() = flowDisposable != null && !flowDisposable!!.isDisposed

    @CallSuper
    override fun init() {
        addDisposable(
            onClick.observeOn(a_2.a())
                .subscribe(object : g_2<Long?> {
                    override fun accept(t: Long?) {
                        request?.onClick()
                    }
                }
                )
        )
    }

    protected fun isAppForeground(): Boolean {
        val myProcess = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myProcess)
        val importance = myProcess.importance

        // Only foreground or visible importance counts. Any other value, such as a cached process,
        // returns false.
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    protected fun notifyFullScreenShowRequest() {
        requestShowObserver?.onNext(adType)
    }

    @CallSuper
    override fun release() {
        super.release()

        // Completing onClick stops click delivery to any request still held.
        onClick.onComplete()
    }

    @CallSuper
    open fun requestShow(request: RequestCallback) {
        cancel(Advertizer.CancelCause.NEW_REQUEST)
        this.request = request
    }
}
