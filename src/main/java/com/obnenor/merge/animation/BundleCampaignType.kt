/*
 * Reads and writes a CampaignType in a Bundle under the key "campaignType".
 */
package com.obnenor.merge.animation

import android.os.Bundle
import com.obnenor.gandalf.model.CampaignType

var Bundle.campaignType: CampaignType
    get() = getSerializable("campaignType") as CampaignType
    set(value) {
        putSerializable("campaignType", value)
    }
