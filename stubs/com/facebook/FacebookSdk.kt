// Stand-in for facebook-core's FacebookSdk (see AppEventsLogger's stand-in): keeps the SDK settings the
// app switches; nothing is collected or sent.
package com.facebook

object FacebookSdk {
    val loggingBehaviors = mutableSetOf<LoggingBehavior>()
    var isDebugEnabled = false
        private set
    var autoLogAppEventsEnabled = false
        private set
    var advertiserIDCollectionEnabled = false
        private set

    @JvmStatic
    fun addLoggingBehavior(behavior: LoggingBehavior) {
        loggingBehaviors.add(behavior)
    }

    @JvmStatic
    fun setIsDebugEnabled(enabled: Boolean) {
        isDebugEnabled = enabled
    }

    @JvmStatic
    fun setAutoLogAppEventsEnabled(enabled: Boolean) {
        autoLogAppEventsEnabled = enabled
    }

    @JvmStatic
    fun setAdvertiserIDCollectionEnabled(enabled: Boolean) {
        advertiserIDCollectionEnabled = enabled
    }
}
