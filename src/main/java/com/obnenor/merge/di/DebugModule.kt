package com.obnenor.merge.di

import com.obnenor.merge.debug.DebugPrefs
import com.obnenor.merge.debug.ShakeDetector
import com.obnenor.merge.debug.flags.DebugFlags
import com.obnenor.merge.debug.flags.DebugFlagsPrefs
import com.obnenor.merge.animation.debugEnabled
import org.koin.dsl.module

val DebugModule = module {

    // A factory, so each injection gets its own ShakeDetector; none is shared.
    factory { ShakeDetector() }

    single { DebugPrefs(get()) }

    // Debug builds get flags backed by prefs, release builds the plain defaults
    single<DebugFlags> { if (debugEnabled) DebugFlagsPrefs(get()) else DebugFlags() }
}
