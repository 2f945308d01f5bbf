package com.obnenor.gandalf.popup

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target

/**
 * The Int.MIN_VALUE defaults (Target.SIZE_ORIGINAL) are passed unchanged to the size callback in getSize.
 */
abstract class SizedBitmapTarget(
    private val width: Int = Int.MIN_VALUE,
    private val height: Int = Int.MIN_VALUE
) : Target<Bitmap> {

    private var request: Request? = null

    override fun getSize(cb: SizeReadyCallback) = cb.onSizeReady(width, height)

    /**
     * Keeps the request handed to setRequest so that getRequest can return it later.
     */
    override fun setRequest(request: Request?) { this.request = request }

    override fun getRequest(): Request? { return request }


    override fun onStart() { }

    override fun removeCallback(cb: SizeReadyCallback) { }


    override fun onLoadStarted(drawable: Drawable?) { }


    override fun onLoadFailed(drawable: Drawable?) { }


    override fun onDestroy() { }

    override fun onStop() { }

    override fun onLoadCleared(drawable: Drawable?) { }
}
