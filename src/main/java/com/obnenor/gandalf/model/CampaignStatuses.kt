/*
 * Compares the status a campaign targets with the user's current state by enum name:
 * isCorresponded is true for UNSUPPORTED, or when both constants have the same name, e.g.
 * ACTIVE_TRIAL matches SubscriptionState.ACTIVE_TRIAL but not ACTIVE_PAID.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState

// The status a campaign targets, named like the user's state; UNSUPPORTED (none given) targets every state.

enum class CampaignSubscriptionStatus {
    INACTIVE, ACTIVE_TRIAL, ACTIVE_PAID, EXPIRED_TRIAL, EXPIRED_PAID, UNSUPPORTED;

    /**
     * Names are compared, not ordinals, so renaming a constant here or in SubscriptionState makes
     * it match nothing.
     */
    fun isCorresponded(state: SubscriptionState) = this == UNSUPPORTED || name == state.name
}

enum class CampaignInAppStatus {
    NEVER_PURCHASED, PURCHASED, UNSUPPORTED;

    fun isCorresponded(state: InAppStatus) = this == UNSUPPORTED || name == state.name
}

enum class CampaignAuthorizationStatus {
    UNKNOWN, AUTHORIZED, UNAUTHORIZED, UNSUPPORTED;

    fun isCorresponded(state: AuthorizationStatus) = this == UNSUPPORTED || name == state.name
}
