/*
 * Wraps the prefs_level preference file with rx-preferences accessors for the popup-open flag and
 * a Gson-serialized LevelPopupState, each read back as its default once deleted.
 */
package com.obnenor.merge.game.level

import android.content.Context
import com.obnenor.merge.game.progress.popup.LevelPopupState
import com.obnenor.merge.prefs.BasePrefs
import com.obnenor.merge.prefs.GsonSerializer
import com.f2prateek.rx.preferences2.Preference
import com.google.gson.Gson

internal class LevelPrefs(
    context: Context,
    private val gson: Gson
) : BasePrefs(context) {
    override val preferencesName: String
        get() = "prefs_level"

    /**
     * Builds a new Preference with a fresh default and serializer on each call; reads return
     * createDefault() while the key is unset.
     */
    fun levelPopupState(): Preference<LevelPopupState> {
        val default = LevelPopupState.createDefault()
        val serializer = GsonSerializer(gson.getAdapter(LevelPopupState::class.java))
        return rxPrefs.getObject("level_popup_state", default, serializer)
    }

    fun isLevelPopupOpen(): Preference<Boolean> {
        return rxPrefs.getBoolean("level_popup_open", false)
    }

    fun resetPrefs() {
        isLevelPopupOpen().delete()
        levelPopupState().delete()
    }
}
