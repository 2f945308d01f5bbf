/*
 * Checks that asking for the shop offer while offline shows NoInternetDialog. Retry must keep the
 * dialog open while there is still no network and close it once a network is back. online sets
 * Robolectric's active network info on ConnectivityManager, either to a connected Wi-Fi network or
 * to null for none.
 */
package com.obnenor.merge.store

import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.obnenor.merge.campaigns.AppScreenTest
import com.obnenor.merge.campaigns.CampaignEvent
import com.obnenor.merge.connectivity.NoInternetDialog
import com.obnenor.merge.game.GamePresenter
import com.obnenor.merge.game.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class NoInternetTest : AppScreenTest() {

    private fun online(connected: Boolean) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            else null)
    }

    @Test
    fun anOfferAskedOfflineShowsTheDialogWhoseRetrySucceedsOnceOnline() {
        launch()
        online(false)
        scoped<GamePresenter>().onCampaignRequested(CampaignEvent.SHOP_INAPP)
        idle()
        shown<NoInternetDialog>()!!.click(R.id.retryButton)
        assertNotNull(shown<NoInternetDialog>())

        // Connectivity changes while the dialog is open, so the retry must read it afresh.
        online(true)
        shown<NoInternetDialog>()!!.click(R.id.retryButton)
        assertNull(shown<NoInternetDialog>())
    }
}
