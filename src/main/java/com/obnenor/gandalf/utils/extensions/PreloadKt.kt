package com.obnenor.gandalf.utils.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import com.obnenor.gandalf.utils.ImageLoader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import h.a.d0.b.a_2
import h.a.p

fun Context.preloadImage(imageUrl: String?) {
    // ALL keeps both the source data and the decoded result on disk, so later loads can come from
    // cache.
    val options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)

    ImageLoader.with(this)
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
    p.just(true)
        .observeOn(a_2.a())
        .subscribe{
            WebView(this).loadUrl(url)
        }
}
