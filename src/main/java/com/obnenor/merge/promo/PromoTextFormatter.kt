/*
 * Maps a booster product type to its localized description: SWAP, DELETE and UNDO each have a
 * string resource, and any other type, including null, gives null.
 */
package com.obnenor.merge.promo

import android.content.Context
import com.obnenor.merge.game.R
import com.obnenor.merge.store.model.ProductType

object PromoTextFormatter {

    /**
     * Callers must handle a null result for unsupported types.
     */
    fun getPromoText(type: ProductType?, context: Context): String? {
        return resolveText(type, context)
    }

    private fun resolveText(type: ProductType?, context: Context): String? {
        return when(type){
            ProductType.SWAP -> context.getString(R.string.dialog_promo_booster_swap_desc)
            ProductType.DELETE -> context.getString(R.string.dialog_promo_booster_delete_desc)
            ProductType.UNDO -> context.getString(R.string.dialog_promo_booster_undo_desc)
            else -> null
        }
    }
}
