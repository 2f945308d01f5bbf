// Stand-in for the HyprMX SDK's MessageListener: told of script errors on the message bus.
package app.core

interface MessageListener {
    fun onJavascriptError(s: String)
}
