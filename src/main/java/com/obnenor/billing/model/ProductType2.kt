package com.obnenor.billing.model

/**
 * Subscription is the type the manager's purchase flow always passes.
 */
enum class ProductType2 {
    NonConsumable,
    Consumable,
    Subscription,
}
