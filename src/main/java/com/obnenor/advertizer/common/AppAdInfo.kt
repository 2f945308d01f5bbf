/*
 * Library-neutral view of an ad: unit id, network and format.
 */
package com.obnenor.advertizer.common

public interface AppAdInfo {
    public val adUnitId: String?
    public val networkName: String?
    public val formatApp: AppAdFormat
}
