/*
 * Builds the JSON-RPC payloads for the getContext, store, reissueToken and getToken methods, each
 * with id "1" unless one is given. The token payload gathers application, device, user and
 * segmentation details from the config into nested params objects.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.campaign.GandalfConfig
import com.obnenor.gandalf.network.model.ApplicationParams
import com.obnenor.gandalf.network.model.ContextParams
import com.obnenor.gandalf.network.model.DeviceParams
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.SegmentationParams
import com.obnenor.gandalf.network.model.StoreParams
import com.obnenor.gandalf.network.model.TokenParams

internal object PayloadFactory {


    /**
     * Here id is the first parameter but has a default, so callers name disabledCampaignTypes, as
     * ApiClient does.
     */
    fun contextPayload(
        id: String = "1",
        disabledCampaignTypes: Set<String>
    ): JSONRPCPayload = JSONRPCPayload(
        id = id,
        method = "getContext",
        params = ContextParams(
            disabledCampaignTypes = disabledCampaignTypes
        )
    )

    fun storePayload(
        model: String,
        objects: List<Any>,
        id: String = "1"
    ): JSONRPCPayload = JSONRPCPayload(
        id = id,
        method = "store",
        params = StoreParams(
            model,
            objects
        )
    )

    /**
     * Carries no params; the token to reissue travels in the authorization header that ApiClient
     * sets.
     */
    fun reissueTokenPayload(id: String = "1"): JSONRPCPayload = JSONRPCPayload(
        id = id,
        method = "reissueToken"
    )

    fun tokenPayload(config: GandalfConfig, id: String = "1"): JSONRPCPayload {

        val applicationParams = ApplicationParams(
            config.application.name,
            config.application.version
        )

        val deviceParams = DeviceParams(
            config.device.name,
            config.device.version
        )

        val segmentationParams = SegmentationParams(
            appVersion = config.getLanguageTag(),
            deviceId = config.getCountryCode(),
            firstLaunchDate = config.application.firstLaunchDate,
            daysSinceInstalled = config.application.firstLaunchInSeconds,
            isNewUser = config.user.isNewUser,
            orientation = config.application.supportedOrientation.value
        )

        val requestParams = TokenParams(
            userId = config.user.id,
            application = applicationParams,
            device = deviceParams,
            segmentation = segmentationParams,
            geoip = if (config.turnOffGeoIP == true) false else null
        )

        return JSONRPCPayload(
            id = id,
            method = "getToken",
            params = requestParams
        )
    }
}
