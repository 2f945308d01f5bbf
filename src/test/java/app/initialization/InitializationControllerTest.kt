/*
 * Drives InitializationController against an in-memory message bus whose executeJavascript records
 * the script and at once runs the test's page lambda with the controller as receiver, so the
 * page's answers arrive synchronously during initialize(). Each test sets that lambda and runs
 * initialize(), and sometimes reportUpgradeFailure(), inside runBlocking. It then checks the
 * result together with what the fakes recorded: scripts, listeners, JavaScript interfaces, client
 * errors and delegated settings. The recording lists live for the whole test, so several
 * initialize() calls in one test add to the same lists.
 */
package app.initialization

import app.core.MessageBus
import app.core.MessageListener
import app.errors.ClientErrorType
import app.settings.SdkSettings
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class InitializationControllerTest {

    private val scripts = mutableListOf<String>()
    private val listeners = mutableListOf<MessageListener>()
    private val interfaces = mutableMapOf<String, Any>()
    private val clientErrors = mutableListOf<String>()
    private val delegated = mutableListOf<String>()
    /**
     * Must be set before the controller runs a script; the bus calls it on every
     * executeJavascript.
     */
    private lateinit var page: InitializationController.(script: String) -> Unit
    /**
     * Reassigned by each withController call; the bus calls the page on whichever controller is
     * current.
     */
    private lateinit var controller: InitializationController

    private val bus = object : MessageBus {
        override fun addJavascriptInterface(jsInterface: Any, name: String) { interfaces[name] = jsInterface }
        override fun addMessageListener(listener: MessageListener) { listeners += listener }
        override fun removeMessageListener(listener: MessageListener) { listeners -= listener }
        override fun executeJavascript(script: String) {
            scripts += script
            controller.page(script)
        }
    }
    /**
     * Starts at 0; a successful page answer writes the new version here.
     */
    private val settings = object : SdkSettings { override var jsVersion = 0 }
    private val errorController = object : ClientErrorControllerIf {
        override fun sendClientError(type: ClientErrorType, message: String, severity: Int) { clientErrors += message }
    }
    private val delegator = object : InitializationDelegator {
        override fun initializeOmsdk(name: String, version: String, customReferenceData: String) { delegated += "omsdk $name $version" }
        override fun setCompletionEndpoint(endpoint: String) { delegated += "completion $endpoint" }
        override fun setDurationUpdateEndpoint(endpoint: String) { delegated += "duration $endpoint" }
        override fun setSharingEndpoint(endpoint: String) { delegated += "sharing $endpoint" }
    }
    /**
     * This JSON is expected verbatim inside the initialize script.
     */
    private val parameters = object : ParameterCollectorIf { override fun getParameters() = """{"bundle":"merge"}""" }

    /**
     * The runBlocking scope becomes the controller's coroutine scope, and runBlocking does not
     * return until the coroutines started in it have finished.
     */
    private fun <T> withController(block: suspend InitializationController.() -> T): T = runBlocking {
        controller = InitializationController(
            bus, settings, errorController, RuntimeEnvironment.getApplication(), this, ThreadAssert()
        )
        controller.block()
    }

    /** Runs initialize() against a page that answers each script with [answer]. */
    private fun initialize(answer: InitializationController.(script: String) -> Unit): InitializationResult {
        page = answer
        return withController { initialize(delegator, parameters) }
    }

    @Test
    fun pageSuccessCompletesWithPlacementsAndForwardsItsSettings() {
        // These calls run in this order inside the single script, and delegated records them in
        // the same order.
        val result = initialize {
            setCompletionEndpoint("https://localhost/complete")
            setSharingEndpoint("https://localhost/share")
            initializeOMSDK("partner", "1.3", "ref")
            initializationSuccessWithPlacements("""[{"id":1}]""", 7)
        }
        assertEquals("""[{"id":1}]""", (result as InitializationResult.PlacementsSuccess).placementsJson)
        assertEquals(7, settings.jsVersion)
        assertEquals(
            listOf("completion https://localhost/complete", "sharing https://localhost/share", "omsdk partner 1.3"),
            delegated
        )
        // An identity check: the controller registers itself under this name.
        assertTrue(interfaces["HYPRInitListener"] === controller)
        assertTrue(scripts.single().contains("""new InitializationController("localhost:8080")"""))
        assertTrue(scripts.single().contains("""initialize({"bundle":"merge"})"""))
        // Empty after completion, so the controller has removed the listener it added.
        assertTrue(listeners.isEmpty())
    }

    @Test
    fun failuresRejectionScriptErrorsAndUpgradeEndInitialization() {
        assertTrue(initialize { initializationFailed("timeout") } is InitializationResult.Failure)
        // Only the "HTTP 406" message maps to VersionRejected; another failure message gives
        // Failure.
        assertEquals(InitializationResult.VersionRejected, initialize { initializationFailed("HTTP 406") })
        // The list is copied first, because a listener that removes itself during the callback
        // would otherwise change the list being iterated.
        assertTrue(initialize { listeners.toList().forEach { it.onJavascriptError("ReferenceError") } }
            is InitializationResult.Failure)

        // a failed upgrade asks the page again and waits for its next result
        page = {
            if (it.contains("javascriptUpgradeFailed(\"bad script\")")) initializationFailed("still failing")
            else updateJavascript("https://localhost/init.js", 8, 30)
        }
        // The same controller answers both calls, so the retry follows the upgrade it reported.
        val (upgrade, retried) = withController {
            initialize(delegator, parameters) to reportUpgradeFailure("bad script")
        }
        assertEquals("https://localhost/init.js", (upgrade as InitializationResult.JavascriptUpgrade).initializationUrl)
        assertTrue(retried is InitializationResult.Failure)
        // Only the upgrade failure is reported; the three earlier failures in this test add no
        // client errors.
        assertEquals(listOf("bad script"), clientErrors)
    }

    @Test
    fun anUpgradeCarriesItsVersionAndAScriptErrorEndsTheFailedUpgrade() {
        page = {
            if (it.contains("javascriptUpgradeFailed")) listeners.toList().forEach { l -> l.onJavascriptError("SyntaxError") }
            else updateJavascript("https://localhost/init.js", 8, 30)
        }
        // Stays null unless the retry's continuation is resumed.
        var retried: InitializationResult? = null
        val upgrade = withController {
            initialize(delegator, parameters).also {
                // started apart, so a call that never resumes leaves retried null instead of hanging the test
                suspend { reportUpgradeFailure("bad script") }
                    .startCoroutine(Continuation(EmptyCoroutineContext) { result -> retried = result.getOrNull() })
                // Lets runBlocking's event loop run work queued by the retry before the block
                // returns.
                yield()
            }
        }
        assertEquals(8, (upgrade as InitializationResult.JavascriptUpgrade).version)
        assertTrue(retried is InitializationResult.Failure)
        assertTrue(listeners.isEmpty())
    }

    @Test
    fun aSecondResultIsIgnoredAndReported() {
        val result = initialize {
            initializationSuccessWithPlacements("[]", 3)
            // Arrives after success, within the same script.
            initializationFailed("late")
        }
        assertTrue(result is InitializationResult.PlacementsSuccess)
        // The exact message is asserted, so changing its wording breaks this test.
        assertEquals(listOf("Initialization received complete already. Ignoring Failure"), clientErrors)
    }
}
