/*
 * A retry event that carries a CampaignEvent. It is compared and hashed by that event, and only
 * the event's name goes into the parcel.
 */
package com.obnenor.merge.connectivity

import android.os.Parcel
import android.os.Parcelable
import com.obnenor.merge.campaigns.CampaignEvent

class LtoRetryEvent(val campaignEvent: CampaignEvent) : RetryEvent() {

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is LtoRetryEvent && campaignEvent == other.campaignEvent
    }

    override fun hashCode(): Int {
        return campaignEvent.hashCode()
    }

    override fun toString(): String {
        return "LtoRetryEvent(campaignEvent=$campaignEvent)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the enum name is written. createFromParcel rebuilds the event with valueOf, which
        // throws if no constant has that name.
        parcel.writeString(campaignEvent.name)
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, which is where the Android Parcelable contract looks
         * for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LtoRetryEvent> = LtoRetryEventCreator()
    }

    class LtoRetryEventCreator : Parcelable.Creator<LtoRetryEvent> {
        override fun createFromParcel(`in`: Parcel): LtoRetryEvent {
            // Reads the one string that writeToParcel wrote. A null read fails on the non-null
            // assertion.
            return LtoRetryEvent(CampaignEvent.valueOf(`in`.readString()!!))
        }

        override fun newArray(size: Int): Array<LtoRetryEvent?> {
            return arrayOfNulls(size)
        }
    }
}
