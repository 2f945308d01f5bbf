package com.obnenor.merge.di

import android.content.Context
import com.obnenor.merge.audio.MusicPlayer
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.tracking.ActivityTracker

object VibrationControllerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> MusicPlayer {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): MusicPlayer {

        // MusicPlayer also needs ActivityTracker, a dependency-free type, alongside the Context
        // and GamePrefs that SoundPlayer uses.
        return MusicPlayer(
            scope.f<Context>(Context::class, null, null),
            scope.f<GamePrefs>(GamePrefs::class, null, null),
            scope.f<ActivityTracker>(ActivityTracker::class, null, null)
        )
    }

}
