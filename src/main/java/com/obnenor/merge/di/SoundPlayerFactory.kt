/*
 * Koin factory for SoundPlayer, registered with single in ServicesModule. It requests the same
 * Context and GamePrefs types as MusicPlayerFactory, less the ActivityTracker.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.content.Context
import com.obnenor.merge.audio.SoundPlayer
import com.obnenor.merge.prefs.GamePrefs

object SoundPlayerFactory : (Scope, DefinitionParameters) -> SoundPlayer {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): SoundPlayer {
        // SoundPlayer takes Context then GamePrefs; positional arguments must keep that order.
        return SoundPlayer(
            scope.get<Context>(Context::class, null, null),
            scope.get<GamePrefs>(GamePrefs::class, null, null)
        )
    }

}
