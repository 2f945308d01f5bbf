package com.obnenor.merge.analytics.model

/**
 * Only SUCCESS is a completed view. The three ERROR_ values cover failures, including the user
 * closing the ad.
 */
enum class AdResult {
  /**
   * Успешный просмотр видео
   * */
  SUCCESS,

  /**
   * Ошибка при показе рекламы
   * */
  ERROR_NO_INTERNET,

  /**
   * Ошибка при показе рекламы
   * */
  ERROR_NO_VIDEO,

  /**
   * Пользователь закрыл рекламу
   * */
  ERROR_CLOSED
}
