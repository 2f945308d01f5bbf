/*
 * A singleton retry event with no data. Its parcel holds a marker int of 1, and its creator
 * returns the singleton for any non-zero int and null for 0.
 */
package com.obnenor.merge.connectivity

import android.os.Parcel
import android.os.Parcelable

object PauseBannerRetryEvent : RetryEvent() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    /**
     * Static CREATOR field on the object, as the Parcelable contract requires.
     */
    @JvmField val CREATOR: Parcelable.Creator<PauseBannerRetryEvent> = PauseBannerRetryEventCreator()

    class PauseBannerRetryEventCreator : Parcelable.Creator<PauseBannerRetryEvent> {
        override fun createFromParcel(`in`: Parcel): PauseBannerRetryEvent? {
            return if (`in`.readInt() != 0) PauseBannerRetryEvent else null
        }

        override fun newArray(size: Int): Array<PauseBannerRetryEvent?> {
            return arrayOfNulls(size)
        }
    }

}
