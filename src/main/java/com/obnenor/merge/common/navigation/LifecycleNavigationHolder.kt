/*
 * Binds a navigator to the NavigatorHolder only while the registered lifecycle is resumed:
 * register adds this observer, setNavigator stores the navigator, and pause and resume remove and
 * reinstall it.
 */
package com.obnenor.merge.common.navigation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.github.terrakok.cicerone.Navigator
import com.github.terrakok.cicerone.NavigatorHolder

class LifecycleNavigationHolder(private val navigatorHolder: NavigatorHolder) : LifecycleObserver {

    private var navigator: Navigator? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        navigatorHolder.removeNavigator()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // setNavigator must run before the first resume; if the field is null here, the !! throws
        // a NullPointerException.
        navigatorHolder.setNavigator(navigator!!)
    }

    fun register(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun removeNavigator() {
        this.navigator = null
    }

    fun setNavigator(navigator: Navigator) {
        this.navigator = navigator
    }

}
