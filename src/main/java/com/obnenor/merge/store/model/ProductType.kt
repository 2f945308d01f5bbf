/*
 * Enumerates the kinds of products the store sells.
 */
package com.obnenor.merge.store.model

/**
 * InAppProduct parcels this by name; renaming a constant makes valueOf throw.
 */
enum class ProductType{
    DELETE, SWAP, UNDO, SPIN, MIX_MINI, MIX_MEDIUM, MIX_LARGE, PROMO_MIX, NO_ADS
}
