/*
 * Gives gandalf campaign tests a running CampaignServer and a CampaignManager set up the way the
 * app builds one. serve() starts the server with a JSON context and publishes its url in the
 * gandalf.server.url system property, so it must run before manager() or started() for the manager
 * to reach that server. started() then pumps the main looper until the manager has written the
 * fetched context to its cache as parseable JSON. The string helpers compose that context JSON.
 * The @After hook stops the server and clears the property, so no test inherits another's server.
 */
package com.obnenor.gandalf

import android.app.Activity
import android.os.Looper
import android.os.Message
import campaignserver.CampaignServer
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.session.SessionTracker
import com.google.gson.JsonParser
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs CampaignManager as the app builds it (bundled default asset, no user id) against the campaign server
 * stand-in on a free port, pointed at by the gandalf.server.url setting.
 */
abstract class CampaignServerTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: CampaignServer

    protected fun serve(context: String) {
        // A test may call serve more than once; the earlier server is stopped before its
        // replacement starts.
        if (::server.isInitialized) server.stop()
        server = CampaignServer(context).start()
        // The url is read from the server only after start(), so it names the server that is
        // actually running.
        System.setProperty("gandalf.server.url", server.url)
    }

    @After
    fun stopServer() {
        if (::server.isInitialized) server.stop()
        System.clearProperty("gandalf.server.url")
    }

    protected fun manager() = CampaignManager(app, "Merge", "gandalf/default_campaigns.json", null)

    /** A manager that has loaded the server's context. */
    protected fun started() = manager().also {
        it.start()
        val stored = File(app.cacheDir, "campaigns/context")
        // The file can exist before its write has finished; requiring it to parse as JSON keeps a
        // half-written context from ending the wait.
        waitUntil { stored.exists() && runCatching { JsonParser.parseString(stored.readText()) }.isSuccess }
    }

    protected fun CampaignManager.find(event: String, data: Map<String, Any>? = null): Campaign? = findCampaignForEvent(event, data)

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (network replies come back on it). */
    protected fun waitUntil(condition: () -> Boolean) {
        // 15 s of wall-clock time; each pass runs the due main-looper tasks, then sleeps 10 ms so
        // network threads can post their replies.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** The app goes to the background and comes back after the session timeout: a new session starts. */
    protected fun newSession() {
        val activity = Activity()
        SessionTracker.onActivityStarted(activity)
        SessionTracker.onActivityStopped(activity)
        // An empty message handed straight to handleMessage plays the part of the session timeout
        // firing, with no wait for the real delay.
        SessionTracker.handleMessage(Message.obtain())
        SessionTracker.onActivityResumed(activity)
        idle()
    }

    /**
     * Campaigns are joined raw, so each must already be a JSON object string; with no campaigns
     * the result is {"campaigns":[],"limits":{},"spots":["rightTop"],"nativeElements":{}}.
     */
    protected fun context(vararg campaigns: String, limits: String = "{}", spots: String = """["rightTop"]""") =
        """{"campaigns":[${campaigns.joinToString(",")}],"limits":$limits,"spots":$spots,"nativeElements":{}}"""

    /**
     * rules is spliced in as raw object members (for example the output of every), so it carries
     * no braces of its own; by default the campaign holds one product named after it.
     */
    protected fun campaign(name: String, type: String, rules: String, info: String = ALERT, products: String = product(name)) =
        """{"name":"$name","type":"$type",$rules,"nestedCampaigns":[$products],"info":$info}"""

    /**
     * product("a") gives {"productId":"p.a","name":"a","type":"CONSUMABLE"}.
     */
    protected fun product(name: String, type: String = "CONSUMABLE") = """{"productId":"p.$name","name":"$name","type":"$type"}"""

    /** Triggered by every occurrence of the event. */
    protected fun every(event: String, key: String = "events") = """"$key":[{"id":"$event","globalPositioning":{"startPosition":1,"period":1}}]"""

    /**
     * The trigger list from every ends in "period":1}}]; replacing its "}]" puts the flag inside
     * the trigger object: ...1}},"showOnStart":true}]. After that come spots, the ltoTag, 60
     * minutes, and rules appended raw, so any rules passed must begin with a comma.
     */
    protected fun lto(name: String, tag: String, showOnStart: Boolean, rules: String = "", spots: String = """[{"name":"rightTop"}]""") =
        campaign(name, "ltoInapp", every("gameStarted", "triggers").replace("}]", ""","showOnStart":$showOnStart}]""") +
            ""","spots":$spots,"ltoTag":{"name":"$tag"},"durationMinutes":60$rules""")

    companion object {
        // Creative objects used as a campaign's info; campaign() uses ALERT when no info is given.
        const val ALERT = """{"creative":{"type":"alert","title":"Offer","message":"Buy now","closeBtn":"Close","actionBtn":"Buy"}}"""
        const val CUSTOM = """{"creative":{"type":"custom","screenId":"premium","attributes":{}}}"""
        const val LOADER = """{"splash":{"type":"loader","minTime":1,"maxTime":5}}"""
    }
}
