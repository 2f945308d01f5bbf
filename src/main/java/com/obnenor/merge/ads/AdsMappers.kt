/*
 * Translates ad SDK failure and cancel values into analytics fail reasons, and turns ad info into
 * an impression-data map keyed by analytics parameter keys. The two fail-reason mappers differ in
 * coverage: one must name every error, the other sends unlisted causes to UNKNOWN.
 */
package com.obnenor.merge.ads

import com.obnenor.advertizer.Advertizer
import com.obnenor.advertizer.common.AppAdInfo
import com.obnenor.gandalf.analytics.model.AdsImpressionFailReason
import com.obnenor.gandalf.analytics.model.ImpressionDataParam

/**
 * The when has no else branch, so it must cover every Error case to compile; a new case has to be
 * mapped here.
 */
fun errorToFailReason(error: Advertizer.Error): AdsImpressionFailReason {
    return when (error) {
        Advertizer.Error.NO_FILL -> AdsImpressionFailReason.NO_ADS
        Advertizer.Error.NO_INTERNET -> AdsImpressionFailReason.NO_INTERNET
        Advertizer.Error.TIME_OUT -> AdsImpressionFailReason.TIMEOUT
        Advertizer.Error.UNKNOWN -> AdsImpressionFailReason.UNKNOWN
    }
}

/**
 * Only NEW_REQUEST and ALREADY_ON_SCREEN get their own reasons; any other cause falls through else
 * to UNKNOWN.
 */
fun cancelCauseToFailReason(cause: Advertizer.CancelCause): AdsImpressionFailReason {
    return when (cause) {
        Advertizer.CancelCause.NEW_REQUEST -> AdsImpressionFailReason.INTERRUPTED
        Advertizer.CancelCause.ALREADY_ON_SCREEN -> AdsImpressionFailReason.OTHER_AD_SHOWN
        else -> AdsImpressionFailReason.UNKNOWN
    }
}

/**
 * A null network name or ad unit id becomes an empty string, so both values are non-null.
 */
fun AppAdInfo.toMapRepresentation(): Map<String, Any> =
    mapOf(
        ImpressionDataParam.AD_UNIT_ID.key to (adUnitId ?: ""),
        ImpressionDataParam.NETWORK_NAME.key to (networkName ?: "")
    )
