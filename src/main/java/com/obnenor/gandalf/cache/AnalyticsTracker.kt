/*
 * Collects analytics events in memory under one string key per event kind and uploads each key's
 * items as a separate request. Every track call appends an event, then fetchTokenAndFlush starts a
 * background save of the whole map and requests a token. A flush runs only while pendingModels is
 * empty; each finished request removes its key, and a successful one drops the sent items and
 * flushes again. A response reporting an invalid token hands the token back and restarts the
 * cycle.
 */
package com.obnenor.gandalf.cache

import android.annotation.SuppressLint
import com.obnenor.gandalf.analytics.events.AdsImpressionEvent
import com.obnenor.gandalf.analytics.events.ApplovinImpressionData
import com.obnenor.gandalf.analytics.events.CampaignImpressionEvent
import com.obnenor.gandalf.analytics.events.CustomSessionEvent
import com.obnenor.gandalf.analytics.events.EventsMap
import com.obnenor.gandalf.analytics.events.ImpressionData
import com.obnenor.gandalf.analytics.events.ImpressionFailEvent
import com.obnenor.gandalf.analytics.events.InvalidNativeElementEvent
import com.obnenor.gandalf.analytics.events.ProductPurchaseEvent
import com.obnenor.gandalf.analytics.events.SimpleAnalyticsEvent
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.network.ApiClient
import com.obnenor.gandalf.network.PayloadFactory
import com.obnenor.gandalf.network.TokenManager
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.model.ErrorResponse
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
import com.obnenor.gandalf.network.model.invalidTokenError
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.parseJson
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * flushPendingEvents is the only synchronized method here; events is volatile and pendingModels
 * copy-on-write, while the two state fields and sessionId are plain fields.
 */
internal class AnalyticsTracker(
    private var client: ApiClient,
    private val authManager: TokenManager,
    private val storage: AnalyticsStorage,
) {

    @Volatile
    private var events: EventsMap = storage.loadEvents() ?: EventsMap()

    /**
     * Read when each event is built, so callers set these before tracking for events to carry
     * current values.
     */
    var subscriptionState: SubscriptionState = SubscriptionState.INACTIVE
    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED

    /**
     * Custom events tracked before the first startSession carry this initial value.
     */
    private var sessionId: String = ""

    @Volatile
    private var pendingModels: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()

    fun setClient(client: ApiClient) {
        this.client = client
    }

    /// Public api

    fun trackAppLaunch() {
        val event = SimpleAnalyticsEvent(subscriptionState.stringValue, inAppStatus.stringValue)
        events.append(SystemEventType.APP_LAUNCH.key, event)
        fetchTokenAndFlush()
    }

    fun trackCustomEvent(eventName: String, params: Map<String, Any>?) {
        val event = CustomSessionEvent(eventName, sessionId, params)
        events.append(SystemEventType.SESSION_EVENT.key, event)
        fetchTokenAndFlush()
    }

    fun trackInvalidNativeElement(elementId: String, layoutIds: Set<String>?) {
        val layoutIdsList = layoutIds?.toList()
        val event = InvalidNativeElementEvent(elementId, layoutIdsList)
        events.append(SystemEventType.INVALID_NATIVE_ELEMENT.key, event)
        fetchTokenAndFlush()
    }

    fun trackImpression(type: AdEventType, impression: Impression, params: Map<String, Any>?) {
        // IMPRESSION and CLICK fall to the else branch and are stored as campaign impressions.
        when (type) {
            AdEventType.ADS_IMPRESSION,
            AdEventType.APPLOVIN_ADS_IMPRESSION -> trackAdImpression(type, impression, params)

            AdEventType.IMPRESSION_FAIL -> {
                // A missing or non-string reason is recorded as "Unknown".
                val reason = params?.get("reason") as? String ?: "Unknown"
                trackImpressionFail(type, impression, reason)
            }

            AdEventType.TRIAL_ACTIVATION,
            AdEventType.PAID_SUBSCRIPTION_ACTIVATION,
            AdEventType.IN_APP -> {
                // The non-safe cast throws when product_info is absent or not a ProductInfo, so
                // callers must supply it for these three types.
                val productInfo = params?.get("product_info") as ProductInfo
                trackProductPurchase(type, impression, productInfo)
            }

            else -> trackCampaignImpression(type, impression)
        }
    }

    fun flushEvents() {
        fetchTokenAndFlush()
    }

    fun startSession(params: Map<String, Any>?) {
        // sessionStart and every later custom event share this id until the next start.
        sessionId = UUID.randomUUID().toString()
        trackCustomEvent("sessionStart", params)
    }

    fun stopSession(params: Map<String, Any>?) {
        trackCustomEvent("sessionStop", params)
    }

    /**
     * Tracks impression
     */
    private fun trackAdImpression(
        type: AdEventType,
        impression: Impression,
        params: Map<String, Any>?,
    ) {
        // Null params give null impression data rather than dropping the event; other types return
        // without recording anything, though trackImpression sends only these two here.
        val event = when (type) {
            AdEventType.ADS_IMPRESSION -> AdsImpressionEvent.create(
                impression,
                params?.let { ImpressionData.createFromMap(it) },
                subscriptionState.stringValue,
                inAppStatus.stringValue
            )

            AdEventType.APPLOVIN_ADS_IMPRESSION -> AdsImpressionEvent.create(
                impression,
                params?.let { ApplovinImpressionData.createFromMap(it) },
                subscriptionState.stringValue,
                inAppStatus.stringValue
            )

            else -> return
        }

        events.append(type.key, event)
        fetchTokenAndFlush()
    }

    private fun trackCampaignImpression(type: AdEventType, impression: Impression) {
        val event = CampaignImpressionEvent.create(
            impression,
            subscriptionState.stringValue,
            inAppStatus.stringValue
        )

        events.append(type.key, event)
        fetchTokenAndFlush()
    }

    private fun trackImpressionFail(
        type: AdEventType,
        impression: Impression,
        reason: String,
    ) {
        val event = ImpressionFailEvent.create(
            impression,
            reason,
            subscriptionState.stringValue,
            inAppStatus.stringValue
        )

        events.append(type.key, event)
        fetchTokenAndFlush()
    }

    private fun trackProductPurchase(
        type: AdEventType,
        impression: Impression,
        productInfo: ProductInfo,
    ) {
        val event = ProductPurchaseEvent.create(
            impression,
            productInfo,
            subscriptionState.stringValue,
            inAppStatus.stringValue
        )

        events.append(type.key, event)
        fetchTokenAndFlush()
    }

    private fun fetchTokenAndFlush() {
        // The save is started before the token request so the event reaches disk even if the token
        // or upload fails; nothing waits for it.
        saveEventsAsync()

        // On token failure only a log line is written; the events wait for the next track or flush
        // call.
        authManager.requestToken { result ->
            result.onSuccess { token ->
                flushPendingEvents(token)
            }.onFailure { throwable ->
                Logger.error("Failed to fetch authorization token.", throwable)
            }
        }
    }

    @Synchronized
    private fun flushPendingEvents(token: String) {
        // Skips when nothing is stored or an earlier flush still has requests out; the lock stops
        // two token callbacks from both passing this check.
        if (!events.hasEvents || pendingModels.isNotEmpty()) {
            return
        }

        // All keys are marked in flight before any request starts, so an early callback cannot
        // empty the list and admit a second flush.
        pendingModels = CopyOnWriteArrayList(events.eventModels)
        for (modelName in pendingModels) {
            val items = events.eventsByModel(modelName) ?: continue
            sendEventsByModel(token, modelName, items)
        }
    }

    @SuppressLint("CheckResult")
    private fun sendEventsByModel(token: String, modelName: String, items: List<Any>) {
        val payload = PayloadFactory.storePayload(modelName, items)
        // Runs on an IO thread with callbacks on the main thread; both callbacks clear the key
        // whatever the outcome.
        client.storeData(token, payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    pendingModels.removeAll(listOf(modelName))
                    handleSendSuccess(response, modelName, items)
                },
                { throwable ->
                    pendingModels.removeAll(listOf(modelName))
                    handleSendError(payload, token, throwable)
                }
            )
    }

    private fun handleSendSuccess(response: StoreResponse, modelName: String, items: List<Any>) {
        // A false success flag leaves the items in place until a later flush.
        if (response.success) {
            events.remove(modelName, items)
            // This flush proceeds only once the last outstanding key is cleared; e.g. with A and B
            // in flight, A's success sees [B] pending and returns early, and B's success sends
            // what remains.
            fetchTokenAndFlush()
        }
    }

    private fun handleSendError(payload: JSONRPCPayload, token: String, throwable: Throwable) {
        // Failures without an HTTP response are only logged; the events stay queued.
        if (throwable !is HttpException) {
            Logger.error("Failed to track events.", throwable)
        } else {
            val response = throwable.response()
            // The body can be read only once, so this string serves both the token check and the
            // log message.
            val errorBody = response?.errorBody()?.string()

            // On an invalid access token, hand the token back to the auth manager and retry
            if (errorBody != null) {
                val errorResponse = Gson().parseJson(errorBody, ErrorResponse::class.java)
                if (errorResponse != null && errorResponse.invalidTokenError) {
                    authManager.onTokenRejected(token)
                    // This batch's key is already out of pendingModels, so the retried flush is
                    // not blocked by it.
                    fetchTokenAndFlush()
                    return
                }
            }

            // Other HTTP errors log the body and the JSON payload; the items stay for a later
            // flush.
            Logger.error(
                "Failed to store events. Error: $errorBody. Request payload: ${
                    Gson().toJson(
                        payload
                    )
                }"
            )
        }
    }

    @SuppressLint("CheckResult")
    private fun saveEventsAsync() {
        // storage.saveEvents locks on the storage object, so overlapping saves from quick
        // successive calls run one after another.
        Completable.fromCallable { storage.saveEvents(events) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    enum class SystemEventType(val key: String) {
        APP_LAUNCH("AppLaunch"),
        INVALID_NATIVE_ELEMENT("InvalidNativeElement"),
        SESSION_EVENT("SessionEvent")
    }

    /**
     * Each key is the name events of that type are appended under; IN_APP and the two activation
     * types require product_info.
     */
    enum class AdEventType(val key: String) {
        IMPRESSION("Impression"),
        ADS_IMPRESSION("AdsImpression"),
        APPLOVIN_ADS_IMPRESSION("ApplovinAdsImpression"),
        IMPRESSION_FAIL("ImpressionFail"),
        TRIAL_ACTIVATION("TrialActivation"),
        PAID_SUBSCRIPTION_ACTIVATION("PaidSubscriptionActivation"),
        IN_APP("inApps"),
        CLICK("Click")
    }
}
