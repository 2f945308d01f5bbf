/*
 * Describes a store product as a Parcelable value with an id, a product type, booster items,
 * display flags and a price multiplier. writeToParcel and the CREATOR must handle the fields in
 * the same order, because a Parcel carries no field names. The item list is written as its size,
 * followed by each item in its own parcel form.
 */
package com.obnenor.merge.store.model

import android.os.Parcel
import android.os.Parcelable

data class InAppProduct(
    val id: String,
    val isConsumable: Boolean,
    val type: ProductType,
    val items: List<InAppProductItem>,
    val isPopular: Boolean,
    val isBestDeal: Boolean,
    val priceMultiplier: Float
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InAppProduct> {
            override fun createFromParcel(parcel: Parcel) = InAppProduct(
                id = parcel.readString()!!,
                isConsumable = parcel.readInt() != 0,
                type = ProductType.valueOf(parcel.readString()!!),
                items = generateSequence{ InAppProductItem.CREATOR.createFromParcel(parcel) }.take(parcel.readInt()).toList(),
                isPopular = parcel.readInt() != 0,
                isBestDeal = parcel.readInt() != 0,
                priceMultiplier = parcel.readFloat()
            )

            override fun newArray(size: Int): Array<InAppProduct?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(id)
            // Booleans travel as 1 or 0, and reading treats any nonzero value as true.
            writeInt(if (isConsumable) 1 else 0)
            writeString(type.name)
            writeInt(items.size)
            items.forEach { it.writeToParcel(this, 0) }
            writeInt(if (isPopular) 1 else 0)
            writeInt(if (isBestDeal) 1 else 0)
            writeFloat(priceMultiplier)
        }
    }
}
