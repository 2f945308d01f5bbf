/*
 * Wires preferences, session tracking, impression tracking, campaign selection, LTO spots, cached
 * content and analytics together for one app. Construction restores persisted statuses and
 * campaign state: the cached context comes first, the bundled asset JSON fills any gaps, and a
 * network load started by start() later overwrites both and is persisted in the background. Every
 * campaign-tracking call goes through trackCampaignImpression, which looks up the stored
 * impression for a campaign type, rebuilds and renames it, and forwards it to analyticsTracker,
 * optionally once per child campaign. App foreground and background changes register and
 * unregister a package-added receiver that removes LTO spots by package name.
 */
package com.obnenor.gandalf

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.obnenor.gandalf.analytics.model.ImpressionDataParam
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.cache.AnalyticsStorage
import com.obnenor.gandalf.cache.AnalyticsTracker
import com.obnenor.gandalf.cache.shouldTrackChildCampaigns
import com.obnenor.gandalf.campaign.CampaignSelector
import com.obnenor.gandalf.campaign.CampaignsContextStore
import com.obnenor.gandalf.campaign.ContentCache
import com.obnenor.gandalf.campaign.ContextLoader
import com.obnenor.gandalf.campaign.GandalfConfig
import com.obnenor.gandalf.campaign.GeneralPreferences
import com.obnenor.gandalf.campaign.ImpressionTracker
import com.obnenor.gandalf.lto.LtoManager
import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.DefaultProduct
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppProduct
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.childCampaign
import com.obnenor.gandalf.model.updateWithName
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.network.ApiClient
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.TokenManager
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.utils.InstallIdHolder
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.getVersionName
import com.obnenor.gandalf.utils.extensions.loadStringFromFile
import com.obnenor.gandalf.utils.extensions.parseJson
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CampaignManager(
    private val androidApp: Application,
    private val applicationName: String,
    private val defaultConfig: String,
    private val userId: String?
) {

    /**
     * Lazily built preferences store, created with the app's version name; most other components
     * read from or write through it.
     */
    private val configStore: GeneralPreferences by lazy { GeneralPreferences(androidApp, androidApp.getVersionName()) }
    /**
     * Impression and click bookkeeping per campaign type. It is shared by the selector, the LTO
     * manager and every tracking method here.
     */
    private val campaignEvents: ImpressionTracker by lazy {
        ImpressionTracker(sessionCounter, appLifecycle, configStore, CounterStorage(androidApp))
    }
    private val campaignSelector: CampaignSelector by lazy { CampaignSelector(androidApp, campaignEvents, spotsManager, configStore) }
    private val storage: CampaignsContextStore by lazy { CampaignsContextStore(androidApp) }
    private val spotsManager: LtoManager by lazy { LtoManager(androidApp, appLifecycle, sessionCounter, campaignEvents) }

    private val contentHolder: ContentCache = ContentCache()

    /**
     * The SessionTracker singleton. It is assigned before the init block runs, so the lazy
     * components that take it never see it unset.
     */
    private val appLifecycle: SessionTracker = SessionTracker
    private val sessionCounter: SessionCounter by lazy { SessionCounter(configStore, appLifecycle) }
    private var packageReceiver: android.content.BroadcastReceiver? = null
    /**
     * Overwritten in init from the stored value, then possibly raised to PURCHASED by
     * updatePurchaseStatus.
     */
    private var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
    /**
     * Assigned in initialize; recordUsedDefaultCampaign depends on it.
     */
    private lateinit var config: GandalfConfig
    /**
     * Maps an event name to the parameter keys allowed for it; reportInvalidNativeElement checks
     * against it.
     */
    private var nativeElements: Map<String, List<String>> = emptyMap()
    private var defaultProducts: List<DefaultProduct> = emptyList()

    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var campaignsLoader: ContextLoader
    /**
     * Set once by start() and never reset.
     */
    private var started: Boolean = false
    private lateinit var authManager: TokenManager

    init {
        // Must run before the status setters below, because setSubscriptionState and
        // setInAppStatus write to analyticsTracker, which is lateinit and only assigned inside
        // initialize.
        initialize()

        setSubscriptionState(SubscriptionState.fromValue(configStore.subscriptionState))
        setInAppStatus(InAppStatus.fromValue(configStore.inAppStatus))
        setAuthorizationStatus(AuthorizationStatus.fromValue(configStore.authorizationStatus))

        // Runs after the stored in-app status is applied, so recorded purchased products can still
        // raise it to PURCHASED.
        updatePurchaseStatus()

        observeActivity()
    }

    private fun initialize() {

        SessionTracker.register(androidApp)

        val app = com.obnenor.gandalf.model.config.Application(androidApp, configStore, applicationName)
        // An explicit userId wins; otherwise the install id kept in configStore is used.
        val id = userId ?: InstallIdHolder(configStore).installId
        // True when the first installed version equals the current one, for example both "2.1.0",
        // which means the app has not been updated since install.
        val newUser = app.firstInstalledVersion == app.version
        val user = User(id, newUser, configStore)

        val apiClient = ApiClient(configStore.environment)

        config = GandalfConfig(androidApp,
            app,
            user,
            configStore.isGeoIpTurnedOff
        )

        authManager = TokenManager(apiClient, configStore, config, sessionCounter)


        // The cached context from an earlier network load takes priority; when nothing is cached
        // these fields keep their empty defaults.
        storage.getContext()?.let { loaded ->
            campaignSelector.limits = loaded.limits ?: Limits.empty()
            campaignSelector.customCampaigns = loaded.campaigns
            spotsManager.spotNames = loaded.spots
            nativeElements = loaded.nativeElements
            defaultProducts = loaded.defaultProducts ?: emptyList()

            contentHolder.contentItems = loaded.content
        }

        // The bundled fallback only fills values the cache left empty, with two exceptions:
        // defaultCampaigns and the LTO default content always come from the bundle. For example,
        // if cached limits are empty, the bundled limits are used.
        loadBundledCampaigns()?.let { fallback ->

            campaignSelector.defaultCampaigns = fallback.campaigns ?: emptyList()
            if (campaignSelector.limits.isEmpty()) {
                campaignSelector.limits = fallback.limits ?: Limits.empty()
            }

            spotsManager.contentItems = fallback.defaultContent ?: emptyList()
            if (spotsManager.spotNames.isEmpty()) {
                spotsManager.spotNames = fallback.spots
            }

            if (nativeElements.isEmpty()) nativeElements = fallback.nativeElements
            if (defaultProducts.isEmpty()) defaultProducts = fallback.defaultProducts ?: emptyList()

            // Content counts as missing only when it is null, unlike the other fields, which are
            // checked for emptiness.
            if (contentHolder.contentItems == null) {
                contentHolder.contentItems = fallback.content
            }
        }


        val analyticsStorage = AnalyticsStorage(androidApp)
        analyticsTracker = AnalyticsTracker(
            apiClient,
            authManager,
            analyticsStorage
        )

        campaignsLoader = ContextLoader(
            apiClient,
            authManager,
            sessionCounter,
            user
        ).apply {
            // Runs for each successful load. The context is first persisted off the main thread,
            // then applied. Limits and native elements are replaced only when the new values are
            // non-empty. Campaigns, spots, content and default products are always replaced, and a
            // null product list clears the products.
            callback = {
                saveCampaignsAsync(it)

                campaignSelector.customCampaigns = it.campaigns

                val freshLimits = it.limits
                if (freshLimits != null && !freshLimits.isEmpty()) {
                    campaignSelector.limits = freshLimits
                }

                spotsManager.spotNames = it.spots

                if (it.nativeElements.isNotEmpty()) {
                    nativeElements = it.nativeElements
                }

                defaultProducts = it.defaultProducts ?: emptyList()

                contentHolder.contentItems = it.content
            }
        }
    }

    val environment: Environment
        get() = configStore.environment

    /**
     * Only default products whose type is in-app are exposed, each mapped to an InAppProduct with
     * the same id, context and type.
     */
    val inAppProducts: List<InAppProduct>
        get() = defaultProducts
            .filter { it.type.isInapp }
            .map { InAppProduct(it.productId, it.productContext, it.type) }


    val limits: Limits
        get() = campaignSelector.limits

    val isGeoIpTurnedOff: Boolean get() = configStore.isGeoIpTurnedOff


    /**
     * Looks up the purchased product ids kept by campaignEvents. Only ids recorded through
     * onProductPurchased or its callers are found.
     */
    fun isProductPurchased(product: String): Boolean = campaignEvents.getAllProductIds().contains(product)

    /**
     * Repeated calls are ignored. The started flag also tells setEnvironment whether a load already
     * happened.
     */
    fun start() {
        if (started) return
        started = true

        // The load is issued before the session is marked activated; queued analytics events are
        // flushed last.
        reloadCampaigns()
        sessionCounter.markActivated()

        analyticsTracker.flushEvents()
    }

    fun observeLto(): Observable<LtoInfo> = spotsManager.observeLto().observeOn(AndroidSchedulers.mainThread())

    fun observeLtoList(): Observable<List<LtoInfo>> = spotsManager.observeLtoList().observeOn(AndroidSchedulers.mainThread())


    /**
     * Persisted and pushed to the selector and the LTO manager; analyticsTracker does not receive
     * this status.
     */
    fun setAuthorizationStatus(value: AuthorizationStatus) {
        configStore.authorizationStatus = value.stringValue
        campaignSelector.authorizationStatus = value
        spotsManager.authorizationStatus = value
    }

    /**
     * Clients are swapped before the environment is persisted. The stored token is cleared so no
     * token from the old environment is sent. A reload is issued here only after start(), because
     * start() itself starts the first load.
     */
    fun setEnvironment(value: Environment) {
        // Setting the current environment again is a no-op, so the token is not cleared and no
        // reload happens.
        if (configStore.environment == value) return

        val apiClient = ApiClient(value)
        authManager.apiClient = apiClient
        analyticsTracker.setClient(apiClient)
        campaignsLoader.client = apiClient

        configStore.environment = value

        authManager.clearStoredToken()

        if (started) reloadCampaigns()
    }

    fun setDebugMode(isDebug: Boolean) { Logger.setEnabled(isDebug) }

    /**
     * Persisted first, then applied to the selector, analytics and LTO manager, so later events
     * and selections use the new state.
     */
    fun setSubscriptionState(value: SubscriptionState) {
        configStore.subscriptionState = value.stringValue
        campaignSelector.subscriptionState = value
        analyticsTracker.subscriptionState = value
        spotsManager.subscriptionState = value
    }

    /**
     * Sends an app launch event through analyticsTracker.
     */
    fun flushAnalytics() = analyticsTracker.trackAppLaunch()

    /**
     * The click is recorded before tracking. No product id is passed, so only the parent
     * campaign's name is used.
     */
    fun onCampaignClick(type: CampaignType) {
        campaignEvents.recordClick(type)
        trackCampaignImpression(AnalyticsTracker.AdEventType.CLICK, type, null, null)
    }

    fun trackEvent(event: String, parameters: Map<String, Any>? = null) = analyticsTracker.trackCustomEvent(event, parameters)

    /**
     * Uses an external impression instead of the stored per-type one and calls analyticsTracker
     * directly, so no child-campaign events are sent. The purchase still updates the in-app status
     * and the LTO manager.
     */
    fun trackPurchase(productId: String, price: String, currency: String) {
        analyticsTracker.trackImpression(
            AnalyticsTracker.AdEventType.IN_APP,
            campaignEvents.createExternalImpression(),
            mapOf("product_info" to ProductInfo(productId, price, currency))
        )
        onProductPurchased(productId)
    }

    fun trackImpression(type: CampaignType, data: Map<String, Any>?) {
        campaignEvents.recordImpression(type)
        when (type) {
            CampaignType.REWARDED_VIDEO, CampaignType.BANNER, CampaignType.INTERSTITIAL -> {
                // Ad types whose data has an ad unit id key are sent as the provider-specific
                // impression; others are sent as generic ad impressions. Non-ad types fall through
                // to a plain IMPRESSION.
                if (data != null && data.containsKey(ImpressionDataParam.AD_UNIT_ID.key)) {
                    trackCampaignImpression(AnalyticsTracker.AdEventType.APPLOVIN_ADS_IMPRESSION, type, null, data)
                } else {
                    trackCampaignImpression(AnalyticsTracker.AdEventType.ADS_IMPRESSION, type, null, data)
                }
            }
            else -> trackCampaignImpression(AnalyticsTracker.AdEventType.IMPRESSION, type, null, data)
        }
    }

    fun trackImpressionFail(type: CampaignType, reason: String) {
        trackCampaignImpression(AnalyticsTracker.AdEventType.IMPRESSION_FAIL, type, null, mapOf("reason" to reason))
    }

    /**
     * The price goes through Double.toString, so 4.99 becomes "4.99" and 5.0 becomes "5.0".
     */
    fun trackInAppPurchase(productId: String, price: Double, currency: String) {
        trackInAppPurchase(productId, price.toString(), currency)
    }

    fun trackInAppPurchase(productId: String, price: String, currency: String) {
        // The purchase is attributed to the campaign type most recently shown for in-app offers,
        // together with the product id that trackCampaignClick stored for that type.
        val type = campaignEvents.getMostRecentInAppType()
        val storedProductId = campaignEvents.getProductId(type)
        val productInfo = mapOf("product_info" to ProductInfo(productId, price, currency))
        trackCampaignImpression(
            AnalyticsTracker.AdEventType.IN_APP,
            type,
            storedProductId,
            productInfo
        )
        onProductPurchased(productId)
    }

    /**
     * Stores the product id for this type, so a later trackInAppPurchase can attribute the
     * purchase and pick the matching child campaign.
     */
    fun trackCampaignClick(type: CampaignType, productId: String) {
        campaignEvents.setProductIdForType(type, productId)
        trackCampaignImpression(AnalyticsTracker.AdEventType.CLICK, type, productId, null)
    }

    fun startAnalyticsSession(params: Map<String, Any>? = null) {
        analyticsTracker.startSession(params)
    }

    fun stopAnalyticsSession(params: Map<String, Any>? = null) {
        analyticsTracker.stopSession(params)
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: Double, currency: String) =
        trackSubscriptionActivation(isTrial, productId, price.toString(), currency)

    /**
     * Subscriptions are recorded as subscribed products and passed to the LTO manager, but unlike
     * in-app purchases they do not change inAppStatus.
     */
    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        val eventType = if (isTrial) AnalyticsTracker.AdEventType.TRIAL_ACTIVATION else AnalyticsTracker.AdEventType.PAID_SUBSCRIPTION_ACTIVATION
        val type = campaignEvents.getMostRecentSubscriptionType()
        campaignEvents.addSubscribedProduct(productId)
        spotsManager.onProductPurchased(productId)
        trackCampaignImpression(
            eventType,
            type,
            productId,
            mapOf("product_info" to ProductInfo(productId, price, currency))
        )
    }

    /**
     * When no campaign matches, the event and its parameter keys are checked against the known
     * native elements. When a default campaign is chosen, its type is recorded on the user.
     */
    fun findCampaignForEvent(event: String, data: Map<String, Any>? = null): Campaign? {
        val impression = campaignSelector.getImpression(event, data)
        if (impression == null) {
            reportInvalidNativeElement(event, data?.keys)
        }
        if (impression?.isDefaultCampaign == true) {
            recordUsedDefaultCampaign(impression.campaign.type)
        }
        return impression?.campaign
    }

    fun reloadCampaigns() = campaignsLoader.load()

    /**
     * A stored impression for the campaign's type wins; in that case the passed campaign and event
     * are ignored and the stored one is rebuilt.
     */
    fun getImpression(campaign: Campaign, event: String): Impression? {
        val current = campaignEvents.getImpression(campaign.type)
        return if (current != null) {
            campaignEvents.createImpressionForCampaign(
                current.campaign,
                current.isDefaultCampaign,
                current.eventName,
                current.parameters
            )
        } else {
            campaignEvents.createImpressionForCampaign(campaign, false, event)
        }
    }

    /**
     * Returns null when the asset file cannot be read, and initialize then skips the fallback
     * block.
     */
    private fun loadBundledCampaigns(): CampaignsContext? =
        androidApp.assets.loadStringFromFile(defaultConfig).let {
            if (it == null) null else Gson().parseJson(it, CampaignsContext::class.java)
        }

    @SuppressLint("CheckResult")
    private fun observeActivity() {
        // distinctUntilChanged keeps repeated foreground signals from registering the receiver
        // twice. True registers it and false unregisters it.
        appLifecycle.stateStream
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it) resumePackageReceiver() else pausePackageReceiver()
            }
    }


    private fun recordUsedDefaultCampaign(type: CampaignType) =
        config.user.addUsedDefaultCampaignType(type.rawValue)

    private fun pausePackageReceiver() = unregisterPackageReceiver()

    private fun resumePackageReceiver() = registerPackageReceiver()

    private fun registerPackageReceiver() {

        // The package data scheme is needed for package-added broadcasts to match the filter.
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null || intent == null) return

                // For data such as "package:com.example.app", the scheme-specific part is the
                // package name, and LTO spots tied to that package are removed.
                intent.data?.encodedSchemeSpecificPart?.let {
                    Logger.debug("New package added: $it")
                    spotsManager.removeByPackage(it)
                }
            }
        }

        // The reference is kept so unregisterPackageReceiver can release this exact instance.
        androidApp.registerReceiver(receiver, filter)
        packageReceiver = receiver
    }

    /**
     * Shared by trackPurchase and trackInAppPurchase. It marks the app as purchased, records the
     * product id and informs the LTO manager.
     */
    private fun onProductPurchased(productId: String) {
        setInAppStatus(InAppStatus.PURCHASED)
        campaignEvents.addPurchasedProduct(productId)

        spotsManager.onProductPurchased(productId)
    }

    /**
     * The field, the stored preference and all three consumers are updated together so they stay
     * consistent.
     */
    private fun setInAppStatus(value: InAppStatus) {
        inAppStatus = value
        configStore.inAppStatus = value.stringValue
        campaignSelector.inAppStatus = value
        analyticsTracker.inAppStatus = value

        spotsManager.inAppStatus = value
    }

    private fun trackCampaignImpression(
        eventType: AnalyticsTracker.AdEventType,
        campaignType: CampaignType,
        productId: String?,
        data: Map<String, Any>?
    ) {
        // When no impression is stored for the type, nothing is tracked at all.
        campaignEvents.getImpression(campaignType)?.let { source ->

            val nested = source.childCampaign(productId)
            // A child campaign matching the product id supplies the name; otherwise the parent
            // campaign's name is used.
            val activeName = nested?.name ?: source.campaign.name

            trackImpressionWithName(source, eventType, activeName, data)

            if (eventType.shouldTrackChildCampaigns()) {
                trackChildImpressions(source, eventType, data)
            }
        }
    }

    private fun trackImpressionWithName(
        impression: CampaignImpression,
        eventType: AnalyticsTracker.AdEventType,
        name: String,
        data: Map<String, Any>?
    ) {
        // A fresh impression is built from the stored one's fields and only its name is replaced,
        // so the stored impression is left unchanged.
        val adjusted = impression
            .let {
                campaignEvents.createImpressionForCampaign(
                    it.campaign,
                    it.isDefaultCampaign,
                    it.eventName,
                    it.parameters
                )
            }
            .updateWithName(name)

        analyticsTracker.trackImpression(eventType, adjusted, data)
    }

    private fun trackChildImpressions(
        impression: CampaignImpression,
        eventType: AnalyticsTracker.AdEventType,
        data: Map<String, Any>?
    ) {
        // Each child produces one more event, carrying the parent's data under the child's name.
        // With two children an eligible event sends three events in total.
        val children = impression.childCampaigns ?: return
        for (child in children) {
            trackImpressionWithName(impression, eventType, child.name, data)
        }
    }

    @SuppressLint("CheckResult")
    private fun saveCampaignsAsync(campaigns: CampaignsContext) {
        // The disk write runs on the io scheduler without waiting for the result. A failure is not
        // handled here.
        Single.fromCallable { storage.setContext(campaigns) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    private fun unregisterPackageReceiver() {
        // A missing receiver means there is nothing to release.
        val receiver = packageReceiver ?: return

        try {
            androidApp.unregisterReceiver(receiver)
            packageReceiver = null
        } catch (exc: IllegalArgumentException) {
            packageReceiver = null
            Logger.error("Error while unregister receiver", exc)
        }
    }

    private fun updatePurchaseStatus() {
        // With no recorded purchases the stored status stays as it is.
        if (campaignEvents.getPurchasedProducts().isEmpty()) return

        if (inAppStatus != InAppStatus.PURCHASED) setInAppStatus(InAppStatus.PURCHASED)
    }

    private fun reportInvalidNativeElement(event: String, data: Set<String>?) {
        val knownElements = nativeElements
        // No report when the event is known and every key is allowed. For example, with {"home":
        // ["a","b"]}, keys {"a"} pass and keys {"c"} are reported. An unknown event is reported
        // even when there is no data.
        if (knownElements.containsKey(event) && (data == null || knownElements.getValue(event).containsAll(data))) {
            return
        }
        analyticsTracker.trackInvalidNativeElement(event, data)
        Logger.error("Invalid native element found event=$event params=$data")
    }
}
