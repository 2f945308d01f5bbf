/*
 * Plays a looping background track from the app's assets while both the music preference is on and
 * the app reports a resumed activity. observeState combines those two streams and calls
 * startPlayback or stopPlayback. The isEnabled and started flags make repeated start or stop
 * signals do nothing. A player is built lazily on start, closed and dropped on stop, and built
 * again on the next start. A main-thread timer stops and restarts playback after 150 seconds.
 */
package com.obnenor.merge.audio

import android.annotation.SuppressLint
import android.content.Context
import androidx.media.AudioAttributesCompat
import androidx.media2.common.FileMediaItem
import androidx.media2.player.MediaPlayer
import com.obnenor.merge.prefs.GamePrefs
import com.obnenor.merge.tracking.ActivityTracker
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class MusicPlayer(
  private val context: Context,
  private val generalPrefs: GamePrefs,
  private val activityTracker: ActivityTracker
) {

  /**
   * Holds the combined value (preference on and resumed), not the preference alone; startPlayback
   * returns early while it is false.
   */
  private var isEnabled = false
  /**
   * Set by startPlayback and cleared by stopPlayback, so a second start signal while playing does
   * not restart the track.
   */
  private var started = false
  private var player: MediaPlayer? = null
  private var disposable: Disposable? = null

  fun observeState() {
    Observables.combineLatest(
        generalPrefs.isMusicEnabled.asObservable(),
        activityTracker.resumedObservable(true)
    ) { isEnabled, isResumed ->
      isEnabled && isResumed
    }.subscribeBy(onNext = {
      isEnabled = it
      if (isEnabled) {
        startPlayback()
      } else {
        stopPlayback()
      }
    })

    // Acts on resume changes only while the combined flag is already true; the started check turns
    // a repeated start into a no-op.
    activityTracker
        .resumedObservable(true)
        .filter { isEnabled }
        .subscribeBy(onNext = {
          if (it) {
            startPlayback()
          } else {
            stopPlayback()
          }
        })
  }

  private fun startPlayback() {
    if (!isEnabled) {
      return
    }
    if (started) {
      return
    }
    started = true
    if (player?.playerState == MediaPlayer.PLAYER_STATE_ERROR) {
      player?.reset()
    }
    if (player == null) {
      player = createPlayer()
      player?.apply {
        prepare()
        play()
      }
    } else {
      player?.play()
    }

    // Recreate the player and start the track over every 150 seconds
    disposable?.dispose()
    // stopPlayback disposes this same timer, so a stop within the 150 seconds cancels the pending
    // restart.
    disposable = Single.just(true)
        .delay(150L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
        .subscribe { _, _ ->
          stopPlayback()
          startPlayback()
        }
  }

  private fun stopPlayback() {
    // Disposing before the started check cancels a pending restart even when nothing is playing.
    disposable?.dispose()
    if (!started) {
      return
    }
    // Reset first: close() resets while it holds the player's state lock, and deadlocks if the
    // prepare or play still completing needs that lock, as when the screen pauses right after a start.
    player?.reset()
    player?.close()
    // Clearing the reference makes the next startPlayback build a new player through createPlayer.
    player = null
    started = false
  }

  private fun createPlayer(): MediaPlayer {
    val player = MediaPlayer(context)

    player.setAudioAttributes(AudioAttributesCompat.Builder().setUsage(AudioAttributesCompat.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build())
    // The descriptor's offset and length go to the media item so the player reads only this file's
    // span of the asset data.
    val fd = context.assets.openFd("sounds/catris_main_theme.ogg")

    val builder = FileMediaItem.Builder(fd.parcelFileDescriptor)
        .setFileDescriptorOffset(fd.startOffset)
        .setFileDescriptorLength(fd.length)
    val mediaItem = builder.build()

    player.setPlayerVolume(1f)
    player.setRepeatMode(MediaPlayer.REPEAT_MODE_ALL) // Enable looping playlist
    player.setMediaItem(mediaItem)

    return player
  }
}
