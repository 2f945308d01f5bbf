/*
 * Plays short sound effects from assets through a SoundPool whose life follows the sound
 * preference. observeSettings loads every effect when the preference turns on. When the preference
 * turns off, it releases the pool and clears the id map. Each public play method maps to one
 * effect and does nothing while the preference is off. loadSounds returns at once when a pool
 * exists, so playSound can call it before every play.
 */
package com.obnenor.merge.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.obnenor.merge.prefs.GamePrefs
import io.reactivex.rxkotlin.subscribeBy

@SuppressLint("CheckResult")
class SoundPlayer(
    private val context: Context,
    private val generalPrefs: GamePrefs
) {

  /**
   * Each effect's asset path also serves as its key in soundIds; every entry keeps the default
   * priority of 1.
   */
  private enum class SoundEffect(val fileName: String, val priority: Int = 1) {
    BOOSTER_REFILL("sounds/booster_refill.ogg"),
    CAT_DROP("sounds/cat_drop.ogg"),
    DELETE("sounds/delete.ogg"),
    RAINBOW_MERGE("sounds/rainbow_merge.ogg"),
    SEE_NEXT_UNDO("sounds/see_next_undo.ogg"),
    SHARING_SCREEN("sounds/sharing_screen.ogg"),
    SWAP("sounds/swap.ogg"),
    NEW_LEVEL("sounds/new_level.ogg"),
    WHEEL_SPIN("sounds/wheel_spin.ogg"),
    PRIZE_WON("sounds/prize_won.ogg")
  }

  private var soundPool: SoundPool? = null
  /**
   * Tracks the preference, not whether SoundPool has finished loading the files.
   */
  private var loaded = false
  private val soundIds = hashMapOf<String, Int>()

  fun observeSettings() {
    generalPrefs.isSoundEnabled.asObservable().subscribeBy(onNext = { enabled ->
      loaded = enabled
      if (loaded) {
        loadSounds()
      } else {
        soundPool?.release()
        soundPool = null
        soundIds.clear()
      }
    })
  }

  fun playWheelSpin() = playSound(SoundEffect.WHEEL_SPIN)

  fun playCatDrop() = playSound(SoundEffect.CAT_DROP)

  fun playNewLevel() = playSound(SoundEffect.NEW_LEVEL)

  fun playSwap() = playSound(SoundEffect.SWAP)

  fun playSeeNextUndo() = playSound(SoundEffect.SEE_NEXT_UNDO)

  fun playRainbowMerge() = playSound(SoundEffect.RAINBOW_MERGE)

  fun playSharingScreen() = playSound(SoundEffect.SHARING_SCREEN)

  fun playDelete() = playSound(SoundEffect.DELETE)

  fun playPrizeWon() = playSound(SoundEffect.PRIZE_WON)

  private fun playSound(effect: SoundEffect) {
    if (loaded.not()) {
      return
    }
    // Builds the pool again only if it is missing while sound is enabled; otherwise it returns at
    // once.
    loadSounds()
    // A missing id plays nothing; the arguments give both channels 0.99 volume, stream priority 1,
    // loop 0 (play once) and normal speed 1.0.
    soundIds[effect.fileName]?.let { soundPool?.play(it, 0.99f, 0.99f, 1, 0, 1.0f) }
  }

  private fun loadSounds() {
    if (soundPool != null) {
      return
    }
    val audioAttributes = AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
        .build()
    val assetManager = context.assets
    // At most three effects sound at once; SoundPool decides which stream to stop when a fourth
    // starts.
    val soundPool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(audioAttributes)
        .build()
    // use closes each asset descriptor once load has taken it.
    SoundEffect.values().forEach { effect ->
      soundIds[effect.fileName] = assetManager.openFd(effect.fileName).use { soundPool.load(it, effect.priority) }
    }
    // The field is set only after every id is stored, so loadSounds' null check stays true until
    // the map is filled.
    this.soundPool = soundPool
  }
}
