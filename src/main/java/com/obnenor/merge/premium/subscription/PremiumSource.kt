/*
 * Lists where a premium checkout can start; purchase() passes it to checkout analytics.
 */
package com.obnenor.merge.premium.subscription

enum class PremiumSource {
    SESSION_START,
    GDPR_GRANTED,
    TUTORIAL_COMPLETE,
    SETTINGS,
    UNDO_BOOSTER,
    SEE_NEXT_BOOSTER,
    SWAP_BOOSTER,
    DELETE_BOOSTER,
    SHOP_SCREEN,
    UNDEFINED
}
