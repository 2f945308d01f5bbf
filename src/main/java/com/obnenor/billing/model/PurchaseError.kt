/*
 * Lists the kinds of purchase failure, with Unknown as the first value.
 */
package com.obnenor.billing.model

enum class PurchaseError {
    Unknown,
    NoAccount,
    CanceledByUser,
    AlreadyPurchased,
    BillingNotSupported,
    Network,
    Hacked,
    SlowCard
}
