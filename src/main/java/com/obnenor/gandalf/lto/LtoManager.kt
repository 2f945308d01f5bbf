/*
 * Keeps the set of running LTO entries, each tied to a named spot, and decides whether a campaign
 * may start one. tryLaunch runs a chain of checks against the campaign and the counters in
 * LtoPrefs. If every check passes, it stores the activation, adds an LtoInfo, schedules its finish
 * on the Handler, publishes the list on ltoSubject and saves it through LtoCampaignCache. Entries
 * leave through removeCompleted, which can be triggered by the timer, the status setters,
 * purchases or package removal; session-start refresh finishes stale stored entries directly. Each
 * departure records a completion time and emits the entry on ltoPublisher.
 */
package com.obnenor.gandalf.lto

import android.content.Context
import android.os.Handler
import androidx.core.os.postDelayed
import com.obnenor.gandalf.campaign.ImpressionTracker
import com.obnenor.gandalf.campaign.isRelevant
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.DefaultContentItem
import com.obnenor.gandalf.model.LtoCampaign
import com.obnenor.gandalf.model.LtoInAppCampaign
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.LtoPromoCampaign
import com.obnenor.gandalf.model.LtoSubscriptionCampaign
import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.Spot
import com.obnenor.gandalf.model.VersionLimit
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.PlayableCreative
import com.obnenor.gandalf.model.internal.isCorresponds
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.session.isOneSessionCounted
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.Version
import com.obnenor.gandalf.utils.extensions.getCurrentTimeSeconds
import com.obnenor.gandalf.utils.extensions.getVersionName
import com.obnenor.gandalf.utils.extensions.preloadImage
import com.obnenor.gandalf.utils.extensions.preloadWebPage
import com.obnenor.gandalf.utils.extensions.runOnSessionStart
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min

internal class LtoManager(
        private val context: Context,
        sessionTracker: SessionTracker,
        private val sessionCounter: SessionCounter,
        private val campaignsTracker: ImpressionTracker
) {
    /**
     * Names of spots an LTO may occupy; pickAvailableSpot subtracts occupied ones from this list,
     * so while it is empty no launch succeeds.
     */
    var spotNames: List<String> = emptyList()

    /**
     * Consulted only in startLto to attach a filename to the chosen spot; a spot with no matching
     * item gets a null filename.
     */
    var contentItems: List<DefaultContentItem> = emptyList()

    /**
     * True only when the campaign declares a subscription status and it does not match the current
     * state; a null campaign, info or status yields null, which is not false, so such entries are
     * kept.
     */
    private val subscriptionFilter: (LtoInfo) -> Boolean = {
        it.campaign?.info?.subscriptionStatus?.isCorresponded(subscriptionState) == false
    }
    /**
     * Changing the state immediately completes every active entry the new value rules out.
     */
    var subscriptionState: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            field = value
            removeMatching(subscriptionFilter)
        }

    private val inAppFilter: (LtoInfo) -> Boolean = {
        it.campaign?.info?.inAppStatus?.isCorresponded(inAppStatus) == false
    }
    /**
     * Same pattern as subscriptionState, applied through inAppFilter.
     */
    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        set(value) {
            field = value
            removeMatching(inAppFilter)
        }

    private val authorizationFilter: (LtoInfo) -> Boolean = {
        it.campaign?.info?.authorizationStatus?.isCorresponded(authorizationStatus) == false
    }
    /**
     * Same pattern, applied through authorizationFilter.
     */
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            field = value
            removeMatching(authorizationFilter)
        }

    /**
     * Checks purchase limits against every product id the impression tracker reports; entries
     * without limits are kept.
     */
    private val purchaseLimitFilter: (LtoInfo) -> Boolean = {
        it.campaign?.info?.purchaseLimits?.isCorresponds(campaignsTracker.getAllProductIds()) == false
    }

    /**
     * A BehaviorSubject replays the latest list to new subscribers; what is emitted is the live
     * activeLtos instance, not a copy.
     */
    val ltoSubject: Subject<List<LtoInfo>> = BehaviorSubject.create()
    /**
     * A PublishSubject only reaches subscribers present when an entry finishes; late subscribers
     * miss earlier finishes.
     */
    val ltoPublisher: Subject<LtoInfo> = PublishSubject.create()

    /**
     * Copy-on-write lets filters and removeAll iterate a snapshot while entries are removed during
     * the same pass.
     */
    private val activeLtos = CopyOnWriteArrayList<LtoInfo>()
    private val timestampStore = LtoPrefs(context)
    private val storage = LtoCampaignCache(context)
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the manager must be
     * created on a thread that has one; finish callbacks run there.
     */
    private val handler = Handler()
    /**
     * Used only to format period bounds in log messages.
     */
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd-HH:mm:ss", Locale.getDefault())

    init {
        // Subscribe on session start for checking ltos finished.
        sessionTracker.runOnSessionStart {
            // Rebuilds the in-memory list from storage at every session start, dropping entries
            // that became stale while the app was away.
            refreshActiveLtos()
            // Version-limit cleanup runs only when the session count is one. LTOs without
            // an appVersionLimit are kept.
            if (sessionCounter.sessionCount.isOneSessionCounted()) {
                // Remove ltos that no longer match their app version limits.
                removeMatching({ info ->
                    info.campaign?.ltoContext?.appVersionLimit?.let {
                        // Returns true, meaning remove, only when a limit exists and the current
                        // app version falls outside it.
                        !it.isWithinVersionLimit(buildVersionChecker())
                    } ?: false
                })
            }
        }
    }

    /**
     * hide() keeps callers from casting back to Subject and emitting into it.
     */
    fun observeLto(): Observable<LtoInfo> = ltoPublisher.hide()

    fun observeLtoList(): Observable<List<LtoInfo>> = ltoSubject.hide()

    /**
     * Matches by campaignName, which is the offerName stored at launch.
     */
    fun hasActiveCampaign(campaignName: String) = activeLtos.any { it.campaignName == campaignName }

    /**
     * Looks at the first entry with that name only; no entry gives false.
     */
    fun isSpotOwnedBy(campaignName: String, spot: String) =
            activeLtos.firstOrNull { it.campaignName == campaignName }?.spot == spot

    /**
     * Checks the launch conditions and starts the LTO on a vacant spot.
     */
    fun tryLaunch(campaign: LtoCampaign): Boolean {
        Logger.debug("LTO launch check.")
        // Checks run in a fixed order and the first failure returns false before any counter or
        // timestamp is written.
        val spot = pickAvailableSpot(campaign) ?: run {
            Logger.debug("LTO launch canceled: no available spots.")
            return false
        }
        // Only one active offer per tag name is allowed, whatever spot it uses.
        if (hasActiveTag(campaign.ltoContext.tag.name)) {
            Logger.debug("LTO launch canceled: has active offer same type:" +
                campaign.ltoContext.tag.name)
            return false
        }
        if (!isWithinTimeLimits(campaign)) {
            Logger.debug("LTO launch canceled: invalid lto launch time.")
            return false
        }
        if (!isWithinActivationLimit(campaign)) {
            Logger.debug("LTO launch canceled: on activation limit.")
            return false
        }
        if (!isAppVersionAllowed(campaign, buildVersionChecker())) {
            Logger.debug("LTO launch canceled: " +
                "on app version limits. current=${buildVersionChecker()}")
            return false
        }
        if (!isActivationIntervalPassed(campaign)) {
            Logger.debug("LTO launch canceled: on activation interval.")
            return false
        }
        if(!isWithinActivationPeriod(campaign)) {
            // periodLimit is non-null here, because isWithinActivationPeriod returns true when it
            // is null, so this branch is reached only when a period exists.
            val startTime = dateFormat.format(campaign.ltoContext.periodLimit!!.startTimeMillis)
            val endTime = dateFormat.format(campaign.ltoContext.periodLimit!!.endTimeMillis)
            Logger.debug("LTO launch canceled: outside activation period. ($startTime - $endTime)")
            return false
        }
        if(!isWithinPeriodActivationLimit(campaign)) {
            Logger.debug("LTO launch canceled: on activations limit per period.")
            return false
        }
        // Check cleanup activations per period
        clearStaleActivation(campaign)
        // Launch campaign
        startLto(campaign, spot)
        return true
    }

    /**
     * Completes only promo entries whose destination is a PromoApp with exactly this package name.
     */
    fun removeByPackage(packageName: String) {
        removeMatching {
            val promoCampaign = it.campaign as? LtoPromoCampaign
            (promoCampaign?.destination as? PromoApp)?.packageName == packageName
        }
    }

    /**
     * Completes entries that now fail their purchase limits, or whose own products include the
     * bought id. For example, buying "a" ends an in-app entry listing "a" unless its
     * stopOnProductPurchase is false; a null ltoContext counts as stopping.
     */
    fun onProductPurchased(productId: String) {
        removeMatching {
            if (purchaseLimitFilter(it)) {
                true
            } else {
                val isNeedUnsubscribe = it.campaign?.ltoContext?.stopOnProductPurchase ?: true
                isNeedUnsubscribe && it.campaign?.let { campaign ->
                    collectProductIds(campaign).contains(productId)
                } ?: false
            }
        }
    }

    /**
     * Warms caches ahead of display: image creatives load only their portrait image, playable ones
     * load their URL; other creative types are ignored.
     */
    fun preloadCreative(campaign: LtoCampaign) {
        getCreative(campaign)?.let {
            if (it is ImageCreative) {
                context.preloadImage(it.portrait)
            } else if (it is PlayableCreative) {
                context.preloadWebPage(it.url)
            }
        }
    }

    fun findCampaignForSpot(spot: String): Campaign? {
        // Returns the campaign of the first entry on that spot, or null when the spot is vacant.
        return activeLtos.firstOrNull { it.spot == spot }?.campaign as Campaign?
    }

    private fun collectProductIds(campaign: LtoCampaign): List<String> =
            when (campaign) {
                is LtoInAppCampaign -> campaign.products.map { it.productId }
                is LtoSubscriptionCampaign -> campaign.products.map { it.productId }
                else -> emptyList()
            }

    private fun hasActiveTag(tagName: String) =
            activeLtos.any { it.campaign?.ltoContext?.tag?.name == tagName }

    /**
     * Strictly greater: with a completion at 1000 ms and a delay of 500, launch is refused at 1500
     * and allowed at 1501.
     */
    private fun isActivationIntervalPassed(campaign: LtoCampaign) =
            System.currentTimeMillis() - timestampStore.getCompleteTime(campaign.offerName) >
                    campaign.ltoContext.activationDelay

    /**
     * A missing bound counts as satisfied, so a limit with neither bound accepts every version.
     */
    private fun VersionLimit.isWithinVersionLimit(version: Version): Boolean {
        return (versionFrom?.let { version.isAtLeast(it) } ?: true)
                && (versionTo?.let { version.isAtMost(it) } ?: true)
    }

    /**
     * Returns true if the current time is within the activation period.
     * When null == true
     */
    private fun isWithinActivationPeriod(campaign: LtoCampaign): Boolean {
        val periodLimit = campaign.ltoContext.periodLimit ?: return true
        val currentTime = System.currentTimeMillis()
        // Both ends are excluded: for a period 1000..2000 ms, 1001 through 1999 pass while 1000
        // and 2000 fail.
        return (currentTime in (periodLimit.startTimeMillis + 1)..periodLimit.endTimeMillis - 1)
    }

    /**
     * Checking if the activation counter has reached the limit
     * When null == true
     */
    private fun isWithinPeriodActivationLimit(campaign: LtoCampaign): Boolean {
        val periodLimit = campaign.ltoContext.periodLimit ?: return true
        val activationLimitPerPeriod = periodLimit.activationLimit ?: return true
        val activateTime = timestampStore.getActivateTime(campaign.offerName)
        // An activation stored before this period began belongs to an older period, so the period
        // counter is not consulted; clearStaleActivation resets it afterwards.
        if (activateTime < periodLimit.startTimeMillis) return true
        val counter = timestampStore.getPeriodCounter(campaign.offerName)
        return counter < activationLimitPerPeriod
    }

    private fun isAppVersionAllowed(campaign: LtoCampaign, version: Version): Boolean {
        val appVersionLimit = campaign.ltoContext.appVersionLimit ?: return true
        return appVersionLimit.isWithinVersionLimit(version)
    }

    /**
     * Returns true if all activations count is below the limit
     * When null == true
     */
    private fun isWithinActivationLimit(campaign: LtoCampaign): Boolean {
        // Uses the all-time counter that startLto increments on every launch.
        val activationLimit = campaign.ltoContext.activationLimit ?: return true
        val counter = timestampStore.getCounter(campaign.offerName)
        return counter < activationLimit
    }

    private fun finishLto(info: LtoInfo) {
        // Capped at the scheduled end, so an entry finished late records its true end: end 5000
        // ms, now 9000 ms gives 5000. isActivationIntervalPassed measures from this value.
        val finishTime = min(System.currentTimeMillis(), info.endTimeMillis)
        timestampStore.setCompleteTime(info.campaignName, finishTime)
        ltoPublisher.onNext(info)
    }

    /**
     * Entries failing any filter are excluded before publishing, then finished directly with
     * finishLto because they never rejoin activeLtos; storage is rewritten only when something was
     * dropped.
     */
    private fun refreshActiveLtos() {
        val ltos: List<LtoInfo> = storage.loadActiveOffers()
        val expiredFilter: (LtoInfo) -> Boolean = { it.endTimeMillis < System.currentTimeMillis() }
        val irrelevantFilter: (LtoInfo) -> Boolean = { (it.campaign as? Campaign)?.isRelevant(context)?.not() ?: false }
        val inactiveFilters: List<(LtoInfo) -> Boolean> =
                listOf(expiredFilter, subscriptionFilter, inAppFilter,
                        authorizationFilter, purchaseLimitFilter, irrelevantFilter)
        val inactiveLtos = ltos.filterTo(mutableListOf()) { ltoInfo ->
            inactiveFilters.any { it(ltoInfo) }
        }
        val needActiveLtos = ltos - inactiveLtos
        activeLtos.clear()
        activeLtos.addAll(needActiveLtos)
        ltoSubject.onNext(activeLtos)
        for (ltoInfo in activeLtos) scheduleFinish(ltoInfo)
        if (inactiveLtos.isNotEmpty()) {
            for (ltoInfo in inactiveLtos) finishLto(ltoInfo)
            saveActiveLtos(activeLtos)
        }
    }

    private fun scheduleFinish(info: LtoInfo) {
        // The campaign name is the message token, so rescheduling the same offer cancels its
        // earlier pending finish. A past end time gives a non-positive delay, and the removal runs
        // as soon as the Looper reaches it.
        handler.removeCallbacksAndMessages(info.campaignName)
        val delayMs = info.endTimeMillis - System.currentTimeMillis()
        handler.postDelayed(delayMs, info.campaignName) { removeCompleted(info) }
    }

    private fun startLto(campaign: LtoCampaign, spot: Spot) {
        val currentTime = System.currentTimeMillis()
        // Store activation data.
        timestampStore.incrementCounter(campaign.offerName)
        timestampStore.setActivateTime(campaign.offerName, currentTime)
        val spotFilename = contentItems.firstOrNull { it.name == spot.name }?.filename

        // Create active lto data.
        val info = LtoInfo(
                campaign.offerName,
                spot.name,
                spotFilename,
                currentTime,
                campaign,
                computeEndTime(campaign, currentTime)
        )
        activeLtos.add(info)
        scheduleFinish(info)
        // Save launched offers and notify.
        ltoSubject.onNext(activeLtos)
        saveActiveLtos(activeLtos)
    }

    private fun saveActiveLtos(list: List<LtoInfo>) {
        // Save runs on the io scheduler and nothing consumes the result.
        Single.fromCallable(Callable { storage.saveActiveOffers(list) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    private fun computeEndTime(campaign: LtoCampaign, startTime: Long): Long {
        // Duration is in milliseconds while forcedFinishTimeSec is in seconds, hence the ×1000.
        // Start 10000, duration 60000 gives 70000; a forced finish of 50 s lowers it to 50000.
        var endTime = startTime + campaign.ltoContext.duration
        // Configure finish by forced finish time.
        campaign.ltoContext.forcedFinishTimeSec?.let { endTime = min(endTime, it * 1000) }
        // With forceStop set, the offer cannot outlive its activation period.
        campaign.ltoContext.periodLimit?.let {
            if (it.forceStop) endTime = min(endTime, it.endTimeMillis)
        }
        return endTime
    }

    private fun clearStaleActivation(campaign: LtoCampaign) {
        val periodLimit = campaign.ltoContext.periodLimit ?: return
        val activateTime = timestampStore.getActivateTime(campaign.offerName)
        // Must run before startLto overwrites the activation time; a stored time of zero or less
        // leaves the counter untouched.
        if (activateTime > 0L && activateTime < periodLimit.startTimeMillis) {
            timestampStore.resetPeriodCounter(campaign.offerName)
        }
    }

    /**
     * Collects matches first and then completes each through removeCompleted, so each one is
     * published, saved and finished.
     */
    private fun removeMatching(predicate: (LtoInfo) -> Boolean) {
        // Complete the ltos matching the predicate.
        activeLtos.filterTo(mutableListOf()) {
            predicate(it)
        }.forEach {
            removeCompleted(it)
        }
    }

    private fun removeCompleted(info: LtoInfo) {
        // Acts only if something was actually removed, so a scheduled finish arriving after an
        // earlier removal does nothing.
        if (activeLtos.removeAll { it.campaignName == info.campaignName }) {
            Logger.debug("LTO completed: ${info.campaignName}")
            ltoSubject.onNext(activeLtos)
            saveActiveLtos(activeLtos)
            finishLto(info)
        }
    }

    private fun pickAvailableSpot(campaign: LtoCampaign): Spot? {
        // A spot held by any active entry is excluded; the campaign's own spot order decides among
        // vacant ones.
        val vacantSpots = spotNames - (activeLtos.map { it.spot })
        return campaign.ltoContext.spots.firstOrNull { vacantSpots.contains(it.name) }
    }

    /**
     * Builds a fresh Version from the installed version name on each call.
     */
    private fun buildVersionChecker() = Version(context.getVersionName())

    private fun getCreative(campaign: LtoCampaign): Creative? {
        return when (campaign) {
            is LtoInAppCampaign -> campaign.creative
            is LtoSubscriptionCampaign -> campaign.creative
            is LtoPromoCampaign -> campaign.creative
            else -> null
        }
    }

    /**
     * Works in seconds with strict comparisons; each absent limit counts as satisfied, and forced
     * finish also blocks launch once reached.
     */
    private fun isWithinTimeLimits(campaign: LtoCampaign): Boolean {
        val currentTimeSec = getCurrentTimeSeconds()
        val startTime = campaign.ltoContext.startTimeLimitSec
        val endTime = campaign.ltoContext.endTimeLimitSec
        val forcedFinishTime = campaign.ltoContext.forcedFinishTimeSec
        return (startTime?.let { currentTimeSec > it } ?: true)
                && (endTime?.let { currentTimeSec < it } ?: true)
                && (forcedFinishTime?.let { currentTimeSec < it } ?: true)
    }
}
