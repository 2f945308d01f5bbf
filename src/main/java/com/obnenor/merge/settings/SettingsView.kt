/*
 * Methods the presenter uses to show each setting's state, plus how the screen was opened.
 */
package com.obnenor.merge.settings

import com.obnenor.merge.common.mvp.MvpView

interface SettingsView : MvpView {
    fun updateMusicPrefView(enabled: Boolean)
    fun updateRemoveAdsPrefView(enabled: Boolean)
    fun updateSoundPrefView(enabled: Boolean)
    fun updateVibroPrefView(enabled: Boolean)
    val fromPause: Boolean
}
