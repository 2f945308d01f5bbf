package com.obnenor.merge.di

import android.content.Context
import com.obnenor.merge.audio.SoundPlayer
import com.obnenor.merge.prefs.GamePrefs

object AudioManagerFactory : (j.a.b.l.a_2, j.a.b.i.a_2) -> SoundPlayer {
    override fun invoke(scope: j.a.b.l.a_2, parametersHolder: j.a.b.i.a_2): SoundPlayer {
        // SoundPlayer takes Context then GamePrefs; positional arguments must keep that order.
        return SoundPlayer(
            scope.f<Context>(Context::class, null, null),
            scope.f<GamePrefs>(GamePrefs::class, null, null)
        )
    }

}
