/*
 * Extension that fetches the Koin-provided SoundPlayer and subscribes it to the sound preference.
 */
package com.obnenor.merge.audio

import android.app.Application
import org.koin.android.ext.android.getKoin

fun Application.initSoundPlayer() {
  getKoin().get<SoundPlayer>().observeSettings()
}
