/*
 * The user's own subscription, purchase and authorization states, which the campaign status enums
 * match by name.
 */
package com.obnenor.gandalf.model.config

// stringValue is what prefs store and analytics events carry; fromValue falls back to the first value.

enum class SubscriptionState {
    INACTIVE, ACTIVE_TRIAL, ACTIVE_PAID, EXPIRED_TRIAL, EXPIRED_PAID;

    val stringValue: String get() = name

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown or lowercase value such as
         * active_paid gives INACTIVE.
         */
        fun fromValue(value: String) = values().firstOrNull { it.stringValue == value } ?: INACTIVE
    }
}

enum class InAppStatus {
    NEVER_PURCHASED, PURCHASED;

    val stringValue: String get() = name

    companion object {
        fun fromValue(value: String) = values().firstOrNull { it.stringValue == value } ?: NEVER_PURCHASED
    }
}

enum class AuthorizationStatus {
    UNKNOWN, AUTHORIZED, UNAUTHORIZED;

    val stringValue: String get() = name

    companion object {
        fun fromValue(value: String) = values().firstOrNull { it.stringValue == value } ?: UNKNOWN
    }
}
