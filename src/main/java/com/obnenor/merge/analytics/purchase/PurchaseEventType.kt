package com.obnenor.merge.analytics.purchase

/**
 * Kind of purchase event. trackAddToCartEvent only writes it to the debug log.
 */
enum class PurchaseEventType {
  /**
   * начало покупки подписки
   * */
  SubscriptionPurchase,

  /**
   * продление подписки
   * */
  SubscriptionRenew,

  /**
   * отмена подписки
   * */
  SubscriptionCancellation,

  InAppPurchase
}
