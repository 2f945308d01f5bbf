/*
 * Holds one booster type and its count as an entry of a product, parcelled as the enum name
 * followed by the count.
 */
package com.obnenor.merge.store.model

import android.os.Parcel
import android.os.Parcelable

data class InAppProductItem(
        val type: BoosterType,
        val count: Int
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InAppProductItem> {
            // Reading follows the write order, name then count; a name that matches no BoosterType
            // makes valueOf throw.
            override fun createFromParcel(parcel: Parcel) = InAppProductItem(
                    type = BoosterType.valueOf(parcel.readString()!!),
                    count = parcel.readInt()
            )

            override fun newArray(size: Int): Array<InAppProductItem?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeInt(count)
    }
}
