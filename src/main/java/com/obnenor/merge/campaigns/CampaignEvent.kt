/*
 * Lists the in-game moments that can be reported to the campaign system, each paired with a fixed
 * string key. The keys follow no single naming rule: most are camelCase, one is snake_case, and
 * several differ from their constant's name. Code that matches keys must therefore use each exact
 * string.
 */
package com.obnenor.merge.campaigns

enum class CampaignEvent(val key: String) {
    GDPR_CONSENT_GIVEN("GDPRConsentGiven"),
    /**
     * The key says onboarding rather than tutorial, so searching for "tutorial" will not find it.
     */
    TUTORIAL_COMPLETE("onboardingComplete"),
    SESSION_START("sessionStart"),
    /**
     * A restart is reported under "gameStarted", not a restart-style key.
     */
    GAME_RESTART("gameStarted"),
    GAME_RESUME("gameResume"),
    GAME_LOST_REVIVE("gameLostRevive"),
    LEVEL_POPUP_CLOSED("levelPopupClosed"),
    UNDO_SUBSCRIPTION("undoSubscription"),
    SEE_NEXT_SUBSCRIPTION("seeNextSubscription"),
    /**
     * The key is just "settings", with no subscription suffix like its neighbours.
     */
    SETTINGS_SUBSCRIPTION("settings"),
    SHOP_SUBSCRIPTION("shopSubscription"),
    SHOP_INAPP("shopBtnInapp"),
    UNDO_INAPP("undoBtnInapp"),
    DELETE_INAPP("deleteBtnInapp"),
    SWAP_INAPP("swapBtnInapp"),
    GRANNY_INAPP("grannyBtnInapp"),
    UNDO_BOOSTER_OVER("undoBoosterIsOver"),
    DELETE_BOOSTER_OVER("deleteBoosterIsOver"),
    SWAP_BOOSTER_OVER("swapBoosterIsOver"),
    SHOP_CLOSED("shopClosed"),
    FIELD_ALMOST_FILLED("fieldAlmostFilled"),
    /**
     * This is the only snake_case key; the others are camelCase.
     */
    SPIN_CLOSED("spin_closed"),
    BANNER("bannerDefault"),
    OFFER_FINISHED("offerFinished"),
    PROMO_CLOSED("promoClosed"),
    SPOT_RIGHT_TOP("rightTop"),
    IDLE_GAME_TIMEOUT("idleGameTimeout"),
    PAUSE_PROMO("pausePromo"),
    INTER_FAILED("interstitialFailed")
}
