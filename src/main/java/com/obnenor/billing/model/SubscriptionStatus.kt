/*
 * Pairs a subscription state with its optional purchase; only ActivePaid and ActiveTrial count as
 * active.
 */
package com.obnenor.billing.model

data class SubscriptionStatus(
    val state: SubscriptionState2,
    val purchase: Purchase?
) {

    enum class SubscriptionState2(val id: Int) {
        Inactive(0),
        ActivePaid(1),
        ActiveTrial(2),
        ExpiredPaid(3),
        ExpiredTrial(4);

        companion object {
            /**
             * Unknown ids fall back to Inactive, e.g. fromId(9) returns Inactive.
             */
            fun fromId(id: Int): SubscriptionState2 = values().find { it.id == id } ?: Inactive
        }
    }

    val isActive: Boolean get() = state == SubscriptionState2.ActivePaid ||
        state == SubscriptionState2.ActiveTrial

}
