/*
 * Gives subclasses one RxSharedPreferences over a private SharedPreferences file named by
 * preferencesName, created lazily on first access.
 */
package com.obnenor.merge.prefs

import android.content.Context
import com.f2prateek.rx.preferences2.RxSharedPreferences

abstract class BasePrefs(private val context: Context) {

    abstract val preferencesName: String

    protected val rxPrefs: RxSharedPreferences by lazy {
        RxSharedPreferences.create(
            context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        )
    }
}
