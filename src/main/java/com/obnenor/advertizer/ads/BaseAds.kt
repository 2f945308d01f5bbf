/*
 * Base for every ad type. It keeps the impression listener that subclasses report to through
 * onImpression, and a CompositeDisposable that collects their subscriptions and is disposed in
 * release, which overrides must call.
 */
package com.obnenor.advertizer.ads

import androidx.annotation.CallSuper
import com.obnenor.advertizer.common.AppAdInfo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseAds(
    private val impressionListener: ImpressionListener
) {
    private val compositeDisposable = CompositeDisposable()

    protected fun addDisposable(disposable: Disposable?) {
        // Null disposables are ignored.
        disposable?.run { compositeDisposable.add(this) }

    }

    protected fun onImpression(adInfo: AppAdInfo) {
        impressionListener.onImpression(adInfo)
    }

    abstract fun init()
    abstract fun resetSession()

    @CallSuper
    open fun release() {
        // Once the composite is disposed, it also disposes anything added to it later.
        compositeDisposable.dispose()
    }
}
