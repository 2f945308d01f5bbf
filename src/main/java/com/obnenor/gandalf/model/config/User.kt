/*
 * Holds the user id and new-user flag, and keeps the set of used default campaign types in
 * GeneralPreferences so that it lasts across runs.
 */
package com.obnenor.gandalf.model.config

import com.obnenor.gandalf.campaign.GeneralPreferences

/**
 * The user the token is asked for; also remembers which default campaign types were shown, so the
 * server can leave them out of the context.
 */
class User(val id: String, newUser: Boolean, private val storage: GeneralPreferences) {
    val isNewUser: Boolean = newUser

    fun addUsedDefaultCampaignType(type: String) {
        // Builds a new set and writes it back; a type already present leaves the set unchanged.
        storage.usedDefaultCampaigns = storage.usedDefaultCampaigns + type
    }

    fun getUsedDefaultCampaignTypes(): Set<String> = storage.usedDefaultCampaigns

    fun resetUsedDefaultCampaignTypes() {
        storage.usedDefaultCampaigns = emptySet()
    }
}
