package com.obnenor.gandalf.popup

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.o.d_2
import com.bumptech.glide.o.l.g_2
import com.bumptech.glide.o.l.h_2

/**
 * The Int.MIN_VALUE defaults are passed unchanged to the size callback in j.
 */
abstract class SizedBitmapTarget(
    private val width: Int = Int.MIN_VALUE,
    private val height: Int = Int.MIN_VALUE
) : h_2<Bitmap> {

    private var request: d_2? = null

    override fun j(cb: g_2) = cb.c(width, height)

    /**
     * Keeps the request handed to f so that c can return it later.
     */
    override fun f(request: d_2?) { this.request = request }

    override fun c(): d_2? { return request }


    override fun onStart() { }

    override fun a(cb: g_2) { }


    override fun b(drawable: Drawable?) { }


    override fun h(drawable: Drawable?) { }


    override fun onDestroy() { }

    override fun onStop() { }

    override fun d(drawable: Drawable?) { }
}
