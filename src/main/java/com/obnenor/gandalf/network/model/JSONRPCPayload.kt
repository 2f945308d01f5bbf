/*
 * Request bodies for the JSON-RPC calls: the shared envelope, plus one params class each for the
 * context, store and token methods.
 */
package com.obnenor.gandalf.network.model

/**
 * A JSON-RPC 2.0 request; every call posts one to the base URL. Gson leaves out null params.
 */
class JSONRPCPayload(val id: String, val method: String, val params: Any? = null) {
    /**
     * An initialised property rather than a constructor parameter, so every payload carries 2.0
     * and callers can't change it.
     */
    val jsonrpc: String = "2.0"
}

/**
 * Default campaign types already shown to this user, which the server can leave out.
 */
class ContextParams(val disabledCampaignTypes: Set<String>)

class StoreParams(val model: String, val objects: List<Any>)

class TokenParams(
    val userId: String,
    val application: ApplicationParams,
    val device: DeviceParams,
    val segmentation: SegmentationParams,
    val geoip: Boolean?
)

class ApplicationParams(val name: String, val version: String)

class DeviceParams(val name: String, val version: String)

class SegmentationParams(
    val appVersion: String,
    val deviceId: String,
    val firstLaunchDate: Long,
    val daysSinceInstalled: Long,
    val isNewUser: Boolean,
    val orientation: String
)
