// Stand-in for the HyprMX SDK's MessageBus (its web view bridge), as handed to InitializationController.
package app.core

import app.ads.presentation.javascript.JavascriptExecutor

interface MessageBus : JavascriptExecutor {
    fun addJavascriptInterface(jsInterface: Any, name: String)
    fun addMessageListener(listener: MessageListener)
    fun removeMessageListener(listener: MessageListener)
}
