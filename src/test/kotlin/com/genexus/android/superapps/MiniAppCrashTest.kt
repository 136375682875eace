/*
 * Robolectric tests of how uncaught exceptions are handled while the sample web mini app runs.
 * Each test first sets a recording handler as the JVM default. It then starts the host, finds and
 * loads the mini app through the provisioning and mini apps external APIs, and opens the startup
 * activity. It drives the handler chain by calling whatever handler is the default at that moment.
 * Assertions cover the analytics reports, the log, the crash keys, the exit intent and what
 * reaches the recording handler. tearDown puts back the default handler taken at construction and
 * closes the server.
 */
package com.genexus.android.superapps

import android.app.Activity
import android.os.Looper
import com.genexus.android.core.activities.IntentFactory
import com.genexus.android.core.activities.PanelActivity
import com.genexus.android.core.base.metadata.ApplicationDefinition
import com.genexus.android.core.base.metadata.ViewDefinition
import com.genexus.android.core.base.serialization.NodeObject
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.MiniAppException
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.SuperAppSettings
import com.genexus.android.miniapps.web.WebMiniAppStartupActivity
import com.genexus.android.superapps.exception.MiniAppStartupActivityException
import com.genexus.android.superapps.exception.UncaughtMiniAppExceptionHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MiniAppCrashTest {
    private val application = RuntimeEnvironment.getApplication()
    private val server = TestHost.server()
    /**
     * Captured when the test instance is built, before any test replaces the default, so tearDown
     * can restore it.
     */
    private val originalHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Every thread and throwable handed to previousHandler, in call order; an empty list means
     * nothing was passed on.
     */
    private val passedOn = mutableListOf<Pair<Thread, Throwable>>()
    /**
     * Made the default before the mini app is loaded, so the handler installed for the mini app
     * finds it as the handler to pass on to and later to restore.
     */
    private val previousHandler = Thread.UncaughtExceptionHandler { thread, e -> passedOn += thread to e }

    @After
    fun tearDown() {
        // The default handler is JVM-wide, so leaving a test's handler in place would leak into
        // the next test.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler)
        server.close()
    }

    private fun startMiniApp(configure: SuperAppSettings.() -> Unit = {}): ActivityController<out Activity> {
        // Must come before the host starts and the mini app loads; otherwise the mini app handler
        // would wrap the JVM's original handler and passedOn would stay empty.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        TestHost.start(configure)
        // Search against the server's search endpoint returns a MiniAppCollection; single throws
        // unless exactly one entry has the id sample-web.
        val search = ExternalApiFactory.createInstance("GeneXusSuperApps.Provisioning")!!.execute("Search", listOf(server.url + "search"))
        val miniApp = (search.returnValue as MiniAppCollection).single { it.id == "sample-web" }
        ExternalApiFactory.createInstance("GeneXusSuperApps.MiniApps")!!.execute("Load", listOf(miniApp))
        // Load only queues the start of WebMiniAppStartupActivity; building it from that queued
        // intent runs the startup activity as the system would.
        val startup = Robolectric.buildActivity(WebMiniAppStartupActivity::class.java, shadowOf(application).nextStartedActivity).setup()
        // Clears the startup intent, so a later nextStartedActivity returns only intents started
        // by the test body, or null if there are none.
        shadowOf(application).clearNextStartedActivities()
        return startup
    }

    /**
     * Looks up the default handler at call time, so a call reaches the mini app handler while it
     * is installed and previousHandler once it has been restored; the !! fails if no default is
     * set.
     */
    private fun uncaught(thread: Thread, e: Throwable) = Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(thread, e)

    @Test
    fun backgroundCrashIsReportedAndExitsTheMiniApp() {
        startMiniApp()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is UncaughtMiniAppExceptionHandler)
        val crash = IllegalStateException("background")

        // The thread is never started; it only stands as a thread other than the main one.
        uncaught(Thread(), crash)

        val reported = Services.Analytics.exceptions.single()
        assertTrue(reported is MiniAppException && reported.cause === crash)
        assertTrue(ShadowLog.getLogs().any { it.throwable === reported })
        // The keys come from the loaded mini app: its name, its id and its version 1.
        assertEquals(mapOf("MiniAppName" to "Web Sample", "MiniAppId" to "sample-web", "MiniAppVersion" to 1), Services.Analytics.crashlytics.keys)
        val exit = shadowOf(application).nextStartedActivity
        assertEquals(true, exit.getBooleanExtra("unload", false))
        assertEquals(MiniAppStopReason.EXCEPTION, exit.getSerializableExtra("stopReason"))
        assertSame(previousHandler, Thread.getDefaultUncaughtExceptionHandler())
        assertTrue(passedOn.isEmpty())
    }

    @Test
    fun mainThreadCrashAndStartupExceptionReachThePreviousHandler() {
        startMiniApp()
        val mainThread = Looper.getMainLooper().thread
        val crash = IllegalStateException("main")
        val background = Thread()
        val startupException = MiniAppStartupActivityException("no load")

        uncaught(mainThread, crash)
        uncaught(background, startupException)

        assertEquals(listOf(mainThread to crash, background to startupException), passedOn)
        assertEquals(crash, Services.Analytics.exceptions.single().cause)
        // Neither exception starts an exit activity.
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun withCatchingAndLoggingOffTheCrashIsOnlyPassedOn() {
        startMiniApp { catchUnhandledExceptions = false }
        val crash = IllegalStateException("background")

        uncaught(Thread(), crash)

        assertEquals(listOf<Throwable>(crash), passedOn.map { it.second })
        assertTrue(Services.Analytics.exceptions.isEmpty() && Services.Analytics.crashlytics.keys.isEmpty())
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun authorizationStopOpensTheNotAuthorizedPanel() {
        val startup = startMiniApp { notAuthorizedPanel = "NotAuthorized" }
        // Adds a view with the configured name to the main application's definition, so the panel
        // named in the settings exists.
        Services.Application.main.definition.put(ApplicationDefinition.KIND_VIEW, "NotAuthorized", ViewDefinition("NotAuthorized", NodeObject(JSONObject())))

        // exit starts the startup activity again with an exit intent; delivering that intent as a
        // new intent runs the stop.
        Services.SuperApps.exit(startup.get(), MiniAppStopReason.AUTHORIZATION)
        startup.newIntent(shadowOf(application).nextStartedActivity)
        // The panel opens from the next activity to resume.
        Robolectric.buildActivity(Activity::class.java).setup()

        val panel = shadowOf(application).nextStartedActivity
        assertEquals(PanelActivity::class.java.name, panel.component?.className)
        assertEquals("NotAuthorized", panel.getStringExtra(IntentFactory.EXTRA_VIEW))
    }
}
