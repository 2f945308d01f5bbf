/*
 * Extension that fetches the Koin-provided MusicPlayer and starts its subscriptions.
 */
package com.obnenor.merge.audio

import android.app.Application
import org.koin.android.ext.android.getKoin

fun Application.initMusicPlayer() {
  getKoin().get<MusicPlayer>().observeState()
}
