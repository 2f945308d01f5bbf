package com.obnenor.merge.analytics.model

/**
 * Товар из магазина
 * */
data class StoreProduct(
  val id: String,
  val type: String,
  val price: Double,
  val currency: String
)
