/*
 * Fans each AppsFlyer conversion callback out to every listener registered through addListener, in
 * the order they were added, passing the argument on unchanged, null included. Listeners are only
 * appended and never removed, so a listener added twice is called twice per event.
 */
package com.obnenor.billing.analytics.conversion

import com.appsflyer.AppsFlyerConversionListener
import java.util.LinkedList

internal class ConversionListenerHub : AppsFlyerConversionListener {

    private val listeners = LinkedList<AppsFlyerConversionListener>()

    fun addListener(listener: AppsFlyerConversionListener) {
        listeners.add(listener)
    }

    override fun onAppOpenAttribution(map: Map<String, String>?) {
        listeners.forEach { listener ->
            listener.onAppOpenAttribution(map)
        }
    }

    override fun onAttributionFailure(errorMessage: String?) {
        listeners.forEach { listener ->
            listener.onAttributionFailure(errorMessage)
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
        listeners.forEach { listener ->
            listener.onConversionDataFail(errorMessage)
        }
    }

    override fun onConversionDataSuccess(map: Map<String, Any>?) {
        listeners.forEach { listener ->
            listener.onConversionDataSuccess(map)
        }
    }
}
