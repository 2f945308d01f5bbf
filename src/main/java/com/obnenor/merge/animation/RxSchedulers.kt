/*
 * Two Observable extensions that name the usual thread pairing: subscribeOnIO runs upstream work
 * on the IO scheduler, and observeOnMainThread delivers results on the Android main thread.
 */
package com.obnenor.merge.animation

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun <T> Observable<T>.subscribeOnIO(): Observable<T> {
    // Applies only the subscribeOn side; pair it with observeOnMainThread when results touch
    // views.
    return this.subscribeOn(Schedulers.io())
}

fun <T> Observable<T>.observeOnMainThread(): Observable<T> {
    return this.observeOn(AndroidSchedulers.mainThread())
}
