/*
 * Three product kinds; ProductType2 is just another name for this enum.
 */
package com.obnenor.billing.model

typealias ProductType2 = ProductType

/**
 * Subscription is the type the manager's purchase flow always passes.
 */
enum class ProductType {
    NonConsumable,
    Consumable,
    Subscription,
}
