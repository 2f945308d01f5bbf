/*
 * Maps each product type to a Lottie asset path, and MIX_MEDIUM, MIX_LARGE and PROMO_MIX share one
 * file. The when has no else branch, so a new ProductType must be added here before the code
 * compiles.
 */
package com.obnenor.merge.store.item

import com.obnenor.merge.store.model.ProductType

fun ProductType.animationPath(): String = when(this){
    ProductType.UNDO -> "animations/store/items/undo.json"
    ProductType.SWAP -> "animations/store/items/swap.json"
    ProductType.DELETE -> "animations/store/items/delete.json"
    ProductType.SPIN -> "animations/store/items/spins.json"
    ProductType.MIX_MINI -> "animations/store/items/mix_mini.json"
    ProductType.MIX_MEDIUM, ProductType.MIX_LARGE, ProductType.PROMO_MIX-> "animations/store/items/mix_medium.json"
    ProductType.NO_ADS -> "animations/store/items/no_ads.json"
}
