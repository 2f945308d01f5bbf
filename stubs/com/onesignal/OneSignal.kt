// Stand-in for the OneSignal push SDK (not served; no push server here). It keeps the SDK's consent
// rule: with consent required, the SDK starts only once the user's consent is provided.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    private var requiresConsent = false
    private var builder: Builder? = null
    var userConsent = false
        private set
    var externalUserId: String? = null
        private set
    var started = false
        private set

    class Builder internal constructor(internal val context: Context) {
        internal var displayOption = OSInFocusDisplayOption.InAppAlert
        internal var unsubscribeWhenDisabled = false

        fun inFocusDisplaying(option: OSInFocusDisplayOption) = apply { displayOption = option }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = apply { unsubscribeWhenDisabled = set }

        fun init() {
            builder = this
            startIfAllowed()
        }
    }

    @JvmStatic
    fun setRequiresUserPrivacyConsent(required: Boolean) {
        requiresConsent = required
    }

    /** A start begins as a new process does: not started, no consent given yet. */
    @JvmStatic
    fun startInit(context: Context) = Builder(context).also { started = false; userConsent = false; builder = null }

    @JvmStatic
    fun setExternalUserId(id: String) {
        externalUserId = id
    }

    @JvmStatic
    fun provideUserConsent(consent: Boolean) {
        userConsent = consent
        startIfAllowed()
    }

    private fun startIfAllowed() {
        if (started || builder == null || (requiresConsent && !userConsent)) return
        started = true
        Log.i("OneSignal", "started for ${builder!!.context.packageName}")
    }
}
