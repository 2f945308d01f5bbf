package com.obnenor.merge.analytics.model

/**
 * Экран приложения с которого был показ инера
 * */
enum class AdTriggerScreen {
  /**
   * Screen that triggered the interstitial. Only these two screens are distinguished.
   */
  NEW_LEVEL,
  MAIN_SCREEN
}
