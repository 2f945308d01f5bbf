/*
 * Promo screens, each paired with a fixed string id kept apart from the constant name.
 */
package com.obnenor.merge.campaigns.model

enum class PromoScreen(val id: String) {
    INAPP_STORE("store_screen"),
    GRANNY_PROMO("granny_promo_screen"),
    BOOSTER_PROMO("booster_promo_screen"),
    PAUSE_BANNER("pause_banner"),
    NO_UI("no_ui")
}
