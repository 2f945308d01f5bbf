package app.initialization

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import app.ads.presentation.javascript.JavascriptExecutor
import app.core.MessageBus
import app.core.MessageListener
import app.errors.ClientErrorType
import app.settings.SdkSettings
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject

/**
 * Handles necessary SDK setup results, such as messaging with the web content to initialize the SDK
 * and setting up SDK components with values returned from initialization.
 */
@SuppressLint("AddJavascriptInterface")
internal class InitializationController(
    private val messageBus: MessageBus,
    private val settings: SdkSettings,
    private val errorController: ClientErrorControllerIf,
    private val context: Context,
    scope: CoroutineScope,
    threadAssert: ThreadAssert,
) : InitializationCallback, MessageListener, CoroutineScope by scope + CoroutineName("InitializationController") {

    /**
     * The interface for passing values from the initialization JavaScript to SDK managed components.
     */
    private lateinit var initializationDelegator: InitializationDelegator

    /**
     * The continuation resumed with the result of the initialization.
     */
    private var initializationContinuation: Continuation<InitializationResult>? = null

    // Registers this object as the "HYPRInitListener" JavaScript interface
    init {
        // Registered at construction so the page can call these methods once it loads; Android
        // invokes them on a WebView background thread, not the main thread.
        messageBus.addJavascriptInterface(this, "HYPRInitListener")
    }

    /**
     * JavaScript interface call that sends a failed initialization back to the SDK.
     */
    @JavascriptInterface
    fun initializationFailed(error: String) {
        when {
            // Substring match: any error text containing "406" anywhere is treated as a version
            // rejection; everything else is a plain failure.
            error.contains("406") -> completeInitialization(InitializationResult.VersionRejected)
            else -> completeInitialization(InitializationResult.Failure(error))
        }
    }

    /**
     * JavaScript interface call that sends an initialization success back to the SDK. Includes
     * [placementsJsonString] and [jsVersion] from the JavaScript.
     */
    @JavascriptInterface
    fun initializationSuccessWithPlacements(placementsJsonString: String, jsVersion: Int) {
        // Stored before resuming so code continuing after initialize() already sees the new
        // version.
        settings.jsVersion = jsVersion
        completeInitialization(InitializationResult.PlacementsSuccess(placementsJsonString))
    }

    /**
     * Initiates a javascript upgrade.
     * JavaScript interface call that kicks off the javascript upgrade, specifically with a new
     * [url], [version], and [timeout].
     */
    @JavascriptInterface
    fun updateJavascript(url: String, version: Int, timeout: Int) {
        HyprMXLog.d("updateJavascript to version $version")
        completeInitialization(
            InitializationResult.JavascriptUpgrade(
                url,
                version,
                timeout
            )
        )
    }

    /**
     * JavaScript interface call to initialize the Open Measurement SDK partner with the [name],
     * [version], and [customReferenceData].
     */
    @JavascriptInterface
    fun initializeOMSDK(name: String, version: String, customReferenceData: String) {
        // The delegator is lateinit: initialize() must run before the page calls this, or reading
        // it throws inside the coroutine.
        launch {
            initializationDelegator.initializeOmsdk(name, version, customReferenceData)
        }
    }

    /**
     * JavaScript interface call to update the completion endpoint.
     */
    @JavascriptInterface
    fun setCompletionEndpoint(endpoint: String) {
        launch {
            initializationDelegator.setCompletionEndpoint(endpoint)
        }
    }

    /**
     * JavaScript interface call to update the duration update endpoint.
     */
    @JavascriptInterface
    fun setDurationUpdateEndpoint(endpoint: String) {
        launch {
            initializationDelegator.setDurationUpdateEndpoint(endpoint)
        }
    }

    /**
     * JavaScript interface call to update the endpoint for sharing.
     */
    @JavascriptInterface
    fun setSharingEndpoint(endpoint: String) {
        launch {
            initializationDelegator.setSharingEndpoint(endpoint)
        }
    }

    /**
     * JavaScript interface call that enables/disables logging.
     */
    @JavascriptInterface
    fun setEnableAllLogs(logsEnabled: Boolean) {
        launch {
            HyprMXLog.setAllLoggingEnabled(context, logsEnabled)
        }
    }

    /**
     * Awaits a fresh result from the page; success, failure or another upgrade request resumes
     * this call through completeInitialization.
     */
    override suspend fun reportUpgradeFailure(message: String): InitializationResult =
        suspendCoroutine { continuation ->
            HyprMXLog.e(message)
            // Set before the script runs so an immediate callback finds a continuation to resume.
            initializationContinuation = continuation
            // Added again, since the last result removed it, so a script error also resumes this call.
            messageBus.addMessageListener(this)
            errorController.sendClientError(
                ClientErrorType.HYPRErrorTypeSDKInternalError,
                message,
                4
            )
            launch {
                JavascriptExecutor.executeJavascript(
                    messageBus,
                    "HYPRInitializationController.javascriptUpgradeFailed(${JSONObject.quote(message)});"
                )
            }
        }

    /**
     * A script error ends the pending initialization as a failure; once one result is delivered,
     * later ones are ignored.
     */
    override fun onJavascriptError(s: String) {
        completeInitialization(InitializationResult.Failure(s))
    }

    override suspend fun initialize(
        initializationDelegator: InitializationDelegator,
        parameterCollector: ParameterCollectorIf
    ): InitializationResult = suspendCoroutine { continuation ->
        this.initializationDelegator = initializationDelegator
        // Set before the listener and script so an early callback or error can resume it.
        initializationContinuation = continuation

        val baseUrl = URL(HyprMXProperties.baseUrl)
        val baseUrlHost = if (baseUrl.port == -1) {
            baseUrl.host
        } else {
            "${baseUrl.host}:${baseUrl.port}"
        }

        // Added before the script runs so errors raised during initialization reach
        // onJavascriptError.
        messageBus.addMessageListener(this)

        launch {
            JavascriptExecutor.executeJavascript(
                messageBus,
                """
          const HYPRInitializationController = new InitializationController("$baseUrlHost");
          HYPRInitializationController.initialize(${parameterCollector.getParameters()});
          """
            )
        }
    }

    internal fun getInitializationDelegator() = initializationDelegator

    /**
     * Only the first result resumes the continuation; later ones are reported and dropped, since
     * resuming twice would throw.
     */
    private fun completeInitialization(result: InitializationResult) {
        val continuation = initializationContinuation
        if (continuation == null) {
            errorController.sendClientError(
                ClientErrorType.HYPRErrorTypeSDKInternalError,
                "Initialization received complete already. Ignoring ${result::class.java.simpleName}",
                4
            )
            return
        }
        // Cleared before resume so any call made during or after resumption sees null.
        initializationContinuation = null
        continuation.resume(result)
        messageBus.removeMessageListener(this)
    }
}
