/*
 * Models limited-time offers. LtoContext gathers one campaign's LTO settings, ActivationPeriod
 * turns a daily HH:mm window into today's absolute PeriodLimit, and LtoInfo records an offer
 * running in a spot, which LtoCacheModel lists for storage. Units differ between fields: durations
 * in milliseconds, start and end limits in epoch seconds, period limits in epoch milliseconds.
 */
package com.obnenor.gandalf.model

import java.util.Calendar
import java.util.TimeZone

/**
 * The LTO part of a campaign, built by toLtoContext. Times: duration and activationDelay in ms,
 * startTimeLimitSec, endTimeLimitSec and forcedFinishTimeSec in epoch seconds.
 */
class LtoContext(
    val triggers: List<Trigger>,
    spot: List<Spot>,
    ltoTag: LtoTag,
    val badgeSpec: BadgeCreativeInfo?,
    durationMillis: Long,
    startsAt: Long?,
    endsAt: Long?,
    delayMillis: Long,
    val activationLimit: Int?,
    val appVersionLimit: VersionLimit?,
    finishAtSec: Long?,
    private val userTimezone: String?,
    private val activationPeriod: ActivationPeriod?,
    stopOnPurchase: Boolean?
) {
    val spots: List<Spot> = spot
    val tag: LtoTag = ltoTag
    val duration: Long = durationMillis
    val startTimeLimitSec: Long? = startsAt
    val endTimeLimitSec: Long? = endsAt
    val activationDelay: Long = delayMillis
    val forcedFinishTimeSec: Long? = finishAtSec
    val stopOnProductPurchase: Boolean? = stopOnPurchase

    /**
     * Today's activation window, in the given timezone or else the device's; null when none is set.
     */
    val periodLimit: PeriodLimit?
        get() = activationPeriod?.limitAt(System.currentTimeMillis(), userTimezone)
}

/**
 * Offers sharing a tag don't run at the same time.
 */
class LtoTag(val name: String)

class VersionLimit(val versionFrom: String?, val versionTo: String?)

/**
 * A daily window ("HH:mm" start and end) in which the offer may launch, at most activationLimit times;
 * forceStop ends a running offer with the window.
 */
class ActivationPeriod(val start: String, val end: String, val activationLimit: Int?, val forceStop: Boolean) {
    /**
     * Keeps the date of time in the zone and sets the clock fields with seconds cleared, e.g.
     * start 09:30 read at 14:00 gives 09:30:00.000 of that day. The end is never moved to the next
     * day, so for 22:00 to 02:00 it comes before the start.
     */
    fun limitAt(time: Long, timezone: String?): PeriodLimit {
        // TimeZone.getTimeZone returns GMT for an unknown ID instead of failing.
        val zone = timezone?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        fun todayAt(clock: String) = Calendar.getInstance(zone).apply {
            timeInMillis = time
            // Only the first two fields are used; a value without a colon throws on destructuring,
            // and a non-number throws NumberFormatException.
            val (hour, minute) = clock.split(":").map { it.trim().toInt() }
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        return PeriodLimit(todayAt(start), todayAt(end), activationLimit, forceStop)
    }
}

class PeriodLimit(val startTimeMillis: Long, val endTimeMillis: Long, val activationLimit: Int?, val forceStop: Boolean)

/**
 * A running offer: the campaign, the spot it holds and when it ends.
 */
class LtoInfo(
    val campaignName: String,
    val spot: String,
    val spotFilename: String?,
    val startTime: Long,
    val campaign: LtoCampaign?,
    val endTimeMillis: Long
) {
    /**
     * The badge image from the offer and, as placeholder, the asset file of its spot.
     */
    val badgeCreative: LtoBadgeCreative
        get() = LtoBadgeCreative(campaign?.ltoContext?.badgeSpec?.image, spotFilename)
}

/**
 * image is null when there is no campaign or badge spec; placeholder is null when the spot has no
 * asset file.
 */
class LtoBadgeCreative(val image: String?, val placeholder: String?)

/**
 * Wraps the running offers so they can be serialised as one object.
 */
class LtoCacheModel(val ltoState: List<LtoInfo>?)
