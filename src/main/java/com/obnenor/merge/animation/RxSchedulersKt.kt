package com.obnenor.merge.animation

import h.a.p

fun <T> p<T>.subscribeOnIO(): p<T> {
    // Applies only the subscribeOn side; pair it with observeOnMainThread when results touch
    // views.
    return this.subscribeOn(h.a.l0.a_2.c())
}

fun <T> p<T>.observeOnMainThread(): p<T> {
    return this.observeOn(h.a.d0.b.a_2.a())
}
