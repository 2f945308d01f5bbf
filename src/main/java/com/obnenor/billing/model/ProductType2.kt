package com.obnenor.billing.model

typealias ProductType = ProductType2

/**
 * Subscription is the type the manager's purchase flow always passes.
 */
enum class ProductType2 {
    NonConsumable,
    Consumable,
    Subscription,
}
