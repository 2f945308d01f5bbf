/*
 * Subclasses read the protected activity field, which is non-null only between init and the
 * activity's ON_DESTROY. An override of onDestroy must call super, or the observer stays
 * registered and the reference is kept.
 */
package com.obnenor.merge.ads

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * A helper that works with the current activity: [init] keeps it and follows its lifecycle, and
 * [onDestroy] drops it when that activity is destroyed.
 */
open class ActivityScoped : LifecycleObserver {

    protected var activity: AppCompatActivity? = null

    open fun init(activity: AppCompatActivity) {
        this.activity = activity
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {
        activity?.lifecycle?.removeObserver(this)
        activity = null
    }
}
