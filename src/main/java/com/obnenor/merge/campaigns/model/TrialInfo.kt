/*
 * Gson-filled trial flag; the private setter leaves only reflection-based deserialization to
 * change it.
 */
package com.obnenor.merge.campaigns.model

import com.google.gson.annotations.SerializedName

class TrialInfo {
    @SerializedName("isTrial")
    var trial: Boolean = false
        private set
}
