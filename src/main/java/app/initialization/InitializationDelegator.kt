/*
 * Receives the initialization page's values. initializeOmsdk gets the name, version and reference
 * data together, and each endpoint has its own setter.
 */
package app.initialization

/**
 * Handed in by the SDK with initialize(): takes the values the initialization page sends.
 */
interface InitializationDelegator {
    fun initializeOmsdk(name: String, version: String, customReferenceData: String)
    fun setCompletionEndpoint(endpoint: String)
    fun setDurationUpdateEndpoint(endpoint: String)
    fun setSharingEndpoint(endpoint: String)
}
