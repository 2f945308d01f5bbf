/*
 * Koin factory for MusicPlayer, registered with single in ServicesModule. Its ActivityTracker is
 * the single from ActivityTrackerFactory, so the player shares one tracker with every other user
 * of it.
 */
package com.obnenor.merge.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

import android.content.Context
import com.obnenor.merge.audio.MusicPlayer
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.tracking.ActivityTracker

object MusicPlayerFactory : (Scope, DefinitionParameters) -> MusicPlayer {
    override fun invoke(scope: Scope, parametersHolder: DefinitionParameters): MusicPlayer {

        // MusicPlayer also needs ActivityTracker, a dependency-free type, alongside the Context
        // and GamePrefs that SoundPlayer uses.
        return MusicPlayer(
            scope.get<Context>(Context::class, null, null),
            scope.get<GamePrefs>(GamePrefs::class, null, null),
            scope.get<ActivityTracker>(ActivityTracker::class, null, null)
        )
    }

}
