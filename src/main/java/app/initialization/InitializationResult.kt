package app.initialization

/**
 * Outcome of one initialization round, passed from the page callbacks to the suspended initialize
 * or reportUpgradeFailure call.
 */
sealed class InitializationResult {
    /**
     * Successful javascript initialization with placements included.
     */
    class PlacementsSuccess(val placementsJson: String) : InitializationResult()

    /**
     * Javascript initialization failure with an associated [description].
     */
    class Failure(val description: String): InitializationResult()

    /**
     * The initialization failed because version is no longer compatible.
     */
    object VersionRejected : InitializationResult()

    /**
     * Upgrade javascript from [initializationUrl] to [version], within [timeout].
     */
    class JavascriptUpgrade(
        val initializationUrl: String,
        val version: Int,
        timeout: Int
    ) : InitializationResult()
}
