// Stand-in for the OneSignal 3.x push SDK (not served): keeps the privacy-consent, init and external-id
// state the app sets; init waits for consent when consent is required, as the SDK does. No server.
package com.onesignal

import android.content.Context

object OneSignal {

    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    class Builder internal constructor(internal val context: Context) {
        internal var displayOption = OSInFocusDisplayOption.InAppAlert
        internal var unsubscribeWhenDisabled = false

        fun inFocusDisplaying(option: OSInFocusDisplayOption): Builder = apply { displayOption = option }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder = apply { unsubscribeWhenDisabled = set }

        fun init() {
            pendingInit = this
            completeInitIfAllowed()
        }
    }

    private var requiresConsent = false
    private var consentGiven = false
    private var pendingInit: Builder? = null
    private var externalUserId: String? = null
    private var initialized = false

    @JvmStatic fun startInit(context: Context): Builder = Builder(context.applicationContext ?: context)

    @JvmStatic fun setRequiresUserPrivacyConsent(required: Boolean) { requiresConsent = required }

    @JvmStatic fun provideUserConsent(consent: Boolean) {
        consentGiven = consent
        completeInitIfAllowed()
    }

    @JvmStatic fun userProvidedPrivacyConsent(): Boolean = !requiresConsent || consentGiven

    @JvmStatic fun setExternalUserId(id: String) { externalUserId = id }

    private fun completeInitIfAllowed() {
        if (pendingInit != null && userProvidedPrivacyConsent()) {
            pendingInit = null
            initialized = true
        }
    }
}
