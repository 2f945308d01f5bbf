/*
 * Builds the FragmentScreen objects that routers navigate to, pairing each screen with its
 * creator. Screens without arguments reuse a singleton creator, while screens with arguments wrap
 * them in a new creator instance, so the values are held until the fragment is created.
 */
package com.obnenor.merge.common.navigation

import com.obnenor.gandalf.model.CampaignType
import com.obnenor.merge.premium.subscription.PremiumSource
import com.obnenor.merge.store.model.InAppProduct
import com.obnenor.merge.store.model.SubscriptionProduct
import com.github.terrakok.cicerone.androidx.FragmentScreen

object Screens {
    fun rulesScreen() = FragmentScreen(fragmentCreator = RulesScreenFactory)
    fun tutorialScreen() = FragmentScreen(fragmentCreator = TutorialScreenFactory)
    fun gdprScreen() = FragmentScreen(fragmentCreator = GdprScreenFactory)
    /**
     * isFromGame defaults to true and is passed to SettingsFragment.newInstance, so
     * pauseScreen(false) yields the same screen as settingsScreen(false).
     */
    fun settingsScreen(isFromGame: Boolean = true) = FragmentScreen(fragmentCreator = SettingsScreenFactory(isFromGame))
    /**
     * Pause opens the settings over the game; their result brings the pause dialog back.
     */
    fun pauseScreen(fromPause: Boolean) = settingsScreen(fromPause)
    fun debugScreen() = FragmentScreen(fragmentCreator = DebugScreenFactory)
    fun newLevelPopupScreen() = FragmentScreen(fragmentCreator = NewLevelPopupScreenFactory)
    /**
     * With the default isContinue of false, the screen creates GameFragment.newInstance(false).
     */
    fun gameScreen(isContinue: Boolean = false) = FragmentScreen(fragmentCreator = GameScreenFactory(isContinue))
    fun gameFinishScreen() = FragmentScreen(fragmentCreator = GameFinishScreenFactory)
    fun premiumScreen(
        type: CampaignType,
        source: PremiumSource,
        product: SubscriptionProduct
    ) = FragmentScreen(fragmentCreator = PremiumScreenFactory(type, source, product))
    fun grannyPromo(type: CampaignType, product: InAppProduct) =
        FragmentScreen(fragmentCreator = GrannyPromoScreenFactory(type, product))
    fun store(products: ArrayList<InAppProduct>) =
        FragmentScreen(fragmentCreator = StoreScreenFactory(products))
}
