/*
 * Two suspending calls the SDK makes into the app. initialize also hands over a delegator and a
 * parameter collector, and both calls return an InitializationResult.
 */
package app.initialization

import com.hyprmx.android.sdk.model.ParameterCollectorIf

/**
 * What the SDK asks of its initialization controller: run the page's initialization, or report a
 * failed script upgrade; each waits for the page's next result.
 */
interface InitializationCallback {
    suspend fun initialize(
        initializationDelegator: InitializationDelegator,
        parameterCollector: ParameterCollectorIf
    ): InitializationResult

    suspend fun reportUpgradeFailure(message: String): InitializationResult
}
