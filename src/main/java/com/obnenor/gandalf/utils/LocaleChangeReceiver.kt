/*
 * On each broadcast it receives, this receiver clears the auth token held in GeneralPreferences; a
 * null context makes it return without doing anything.
 */
package com.obnenor.gandalf.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obnenor.gandalf.campaign.GeneralPreferences
import com.obnenor.gandalf.utils.extensions.getVersionName

class LocaleChangeReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        GeneralPreferences(context, context.getVersionName()).clearAuthToken()
    }
}
