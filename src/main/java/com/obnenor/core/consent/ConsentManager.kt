/*
 * Keeps one boolean consent flag, default false, in a private preferences file; grant only ever
 * sets it true.
 */
package com.obnenor.core.consent

import android.content.Context
import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import io.reactivex.Observable

class ConsentManager(context: Context) {

    /**
     * Declared before granted because property initializers run in order and granted reads prefs.
     */
    private val prefs = ConsentPrefs(context)

    /**
     * Emits the stored value on subscription, then only when it actually changes.
     */
    val granted: Observable<Boolean> = prefs.getGrantedPref().asObservable().distinctUntilChanged()

    fun grant() = prefs.setGranted()

    fun isGranted() = prefs.isGranted()

    inner class ConsentPrefs(context: Context) {

        private val rxPrefs = RxSharedPreferences.create(
                context.getSharedPreferences("gdpr", Context.MODE_PRIVATE)
        )

        fun getGrantedPref(): Preference<Boolean> = rxPrefs.getBoolean("granted", false)

        fun setGranted() = getGrantedPref().set(true)

        fun isGranted(): Boolean = getGrantedPref().get()
    }
}
