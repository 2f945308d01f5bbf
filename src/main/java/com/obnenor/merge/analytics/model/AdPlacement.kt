package com.obnenor.merge.analytics.model

/**
 * Место появления рекламы
 * */
enum class AdPlacement {
  UNDO_BOOSTER,
  SEE_NEXT_BOOSTER,
  MULTIPLY_PRIZE_POPUP,
  FREE_SPINS_POPUP,
  REVIVE,

  /**
   * В случае, если не удается понять, где
   * появилась реклама
   * */
  UNDEFINED
}
