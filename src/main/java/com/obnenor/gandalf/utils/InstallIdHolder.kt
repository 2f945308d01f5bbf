/*
 * Makes sure the preferences hold a random UUID as clientId once constructed, so installId then
 * keeps returning that stored value.
 */
package com.obnenor.gandalf.utils

import com.obnenor.gandalf.campaign.GeneralPreferences
import java.util.UUID

class InstallIdHolder(private val storage: GeneralPreferences) {

    val installId: String
    get() {
        return storage.clientId
    }

    init {
        if (storage.clientId.isEmpty()) {
            storage.clientId = UUID.randomUUID().toString()
        }
    }
}
