/*
 * Receives ad info for each impression reported through BaseAds.onImpression.
 */
package com.obnenor.advertizer.ads

import com.obnenor.advertizer.common.AppAdInfo

interface ImpressionListener {
    fun onImpression(adInfo: AppAdInfo)
}
