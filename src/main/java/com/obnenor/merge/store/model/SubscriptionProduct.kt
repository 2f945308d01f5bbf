/*
 * Carries a subscription id and a trial flag through a Parcel, with the flag written as 1 or 0 and
 * read back as true for any nonzero value.
 */
package com.obnenor.merge.store.model

import android.os.Parcel
import android.os.Parcelable

data class SubscriptionProduct(
    val id: String,
    val isTrial: Boolean
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubscriptionProduct> {
            // Reads the id first and then the flag, which matches the order in writeToParcel.
            override fun createFromParcel(parcel: Parcel) = SubscriptionProduct(parcel.readString()!!, parcel.readInt() != 0)
            override fun newArray(size: Int): Array<SubscriptionProduct?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(if (isTrial) 1 else 0)
    }
}
