/*
 * Warms caches ahead of use from any Context. preloadImage asks Glide to fetch an image as a GIF
 * and keep it on disk. preloadWebPage loads a page in a throwaway WebView on the main thread.
 * Neither returns a handle, so callers can't cancel or track completion.
 */
package com.obnenor.gandalf.utils.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

fun Context.preloadImage(imageUrl: String?) {
    // ALL keeps both the source data and the decoded result on disk, so later loads can come from
    // cache.
    val options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)

    Glide.with(this)
        .asGif()
        .load(imageUrl)
        .apply(options)
        .preload()
}

/**
 * The subscription is not kept, so its lint check is suppressed.
 */
@SuppressLint("CheckResult")
fun Context.preloadWebPage(url: String) {
    Observable.just(true)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe{
            // A new WebView is built on each call, on the main thread chosen by observeOn above.
            WebView(this).loadUrl(url)
        }
}
