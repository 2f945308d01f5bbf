// Stand-in for the HyprMX SDK's JavascriptExecutor: runs a script in the SDK's web view.
package app.ads.presentation.javascript

interface JavascriptExecutor {
    fun executeJavascript(script: String)

    companion object {
        fun executeJavascript(executor: JavascriptExecutor, script: String) = executor.executeJavascript(script)
    }
}
