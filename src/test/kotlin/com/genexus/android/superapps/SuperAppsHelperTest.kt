/*
 * Tests of SuperAppsHelper driven through the external APIs: searching the test server, loading a
 * web mini app and exiting it. start() points the token check at the server and uses the token the
 * server was created with, so authorization passes unless a test changes the token. Each test
 * builds a fresh server. tearDown closes it and restores the default uncaught exception handler,
 * since loading a mini app installs its own handler.
 */
package com.genexus.android.superapps

import com.genexus.android.core.actions.ActionResult
import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.superapps.errors.SearchError
import com.genexus.android.miniapps.web.WebMiniAppStartupActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SuperAppsHelperTest {
    private val application = RuntimeEnvironment.getApplication()
    private val server = TestHost.server()
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        server.close()
    }

    private fun start() = TestHost.start { tokenCheckUrl = server.url + "token"; superAppToken = TestHost.SUPER_APP_TOKEN }

    /**
     * The vararg is passed on as a list; the !! fails if no external API is registered under the
     * name.
     */
    private fun api(name: String, method: String, vararg parameters: Any?): ExternalApiResult =
        ExternalApiFactory.createInstance(name)!!.execute(method, parameters.toList())

    private fun search(url: String = server.url + "search") = api("GeneXusSuperApps.Provisioning", "Search", url)

    /**
     * Runs a fresh search each time and fails unless exactly one mini app has the id.
     */
    private fun miniApp(id: String) = (search().returnValue as MiniAppCollection).single { it.id == id }

    private fun load(miniApp: MiniApp) = api("GeneXusSuperApps.MiniApps", "Load", miniApp)

    @Test
    fun searchFindsTheServersMiniAppsAndRejectsBadRequestsAndPayloads() {
        start()

        assertEquals(listOf("sample-native", "sample-web"), (search().returnValue as MiniAppCollection).map { it.id })
        assertEquals(SearchError.INVALID_REQUEST, search("search").returnValue)
        assertEquals(SearchError.INVALID_REQUEST, search("file:///search").returnValue)
        assertEquals(ActionResult.FAILURE, search("search").actionResult)
        assertEquals(SearchError.INVALID_RESPONSE, search(server.url + "gxmetadata/version.json").returnValue)
    }

    @Test
    fun loadDownloadsVerifiesAuthorizesAndStartsTheWebMiniApp() {
        start()
        val miniApp = miniApp("sample-web")

        assertEquals(true, load(miniApp).returnValue)

        // A new MiniApp for the same id and version already carries the loaded values, so the load
        // persisted them under that id and version.
        val saved = MiniApp("sample-web", 1)
        assertEquals(listOf("Web Sample", "WebSample", server.url), listOf(saved.name, saved.appEntry, saved.apiUri))
        assertTrue(saved.isCurrentVersionDownloaded)
        // The expected access token is the SHA-256 of the super app token, a colon and the mini
        // app id, written as lowercase hex with two digits per byte; a byte of -1 formats as ff.
        val accessToken = MessageDigest.getInstance("SHA-256").digest("${TestHost.SUPER_APP_TOKEN}:sample-web".toByteArray())
        assertEquals(accessToken.joinToString("") { "%02x".format(it) }, saved.securityManager.accessToken)
        assertEquals(miniApp, Services.Application.miniApp)
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(WebMiniAppStartupActivity::class.java.name, intent.component?.className)
        // Each expected value lines up with the extra key at the same position in the second list.
        assertEquals(listOf(true, "Web Sample", "WebSample", true, false, server.url, true, true),
            listOf("load", "name", "main", "catchUnhandledExceptions", "allowApiMocking", "ServerURL", "ReloadMetadata", "ShareSession").map { intent.extras?.get(it) })
    }

    @Test
    fun loadFailsOnDownloadInformationAndAuthorization() {
        start()
        // Pointing the metadata URL at a missing zip makes the download fail.
        val native = miniApp("sample-native").apply { metadataRemoteUrl = server.url + "gxmetadata/Missing.zip" }
        assertEquals(LoadError.DOWNLOAD, load(native).returnValue)

        val options = LoadingOptions().apply { allowWebMiniApps = false }
        var error: LoadError? = null
        // The error is read through the failure listener of the task that load returns.
        Services.SuperApps.load(miniApp("sample-web"), options).addOnFailureListener { error = it }
        assertEquals(LoadError.INFORMATION, error)

        // Changed after start, so only the token check sees the wrong value.
        Services.SuperApps.settings.superAppToken = "wrong-token"
        assertEquals(LoadError.AUTHORIZATION, load(miniApp("sample-web")).returnValue)
        assertNull(Services.Application.miniApp)
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun exitReachesTheStartupActivityThroughTheMiniAppApi() {
        start()
        load(miniApp("sample-web"))
        val startup = Robolectric.buildActivity(WebMiniAppStartupActivity::class.java, shadowOf(application).nextStartedActivity).setup()
        shadowOf(application).clearNextStartedActivities()
        val stops = mutableListOf<Pair<String, MiniAppStopReason>>()
        // Registered after the load, so only the stop is recorded.
        Services.Application.lifecycle.registerMiniApplicationLifecycleListener(object : LifecycleListeners.MiniApp {
            override fun onMiniAppStarted(miniApp: MiniApp) {}
            override fun onMiniAppStopped(miniApp: MiniApp, reason: MiniAppStopReason) { stops += miniApp.id to reason }
            override fun onMiniAppException(miniApp: MiniApp, t: Throwable) {}
        })

        assertEquals("sample-web", api("GeneXusMiniApps.MiniApp", "CurrentMiniAppId").returnValue)
        assertEquals(ActionResult.SUCCESS_CONTINUE, api("GeneXusMiniApps.MiniApp", "Exit").actionResult)
        val exit = shadowOf(application).nextStartedActivity
        assertEquals(WebMiniAppStartupActivity::class.java.name, exit.component?.className)
        startup.newIntent(exit)

        assertNull(Services.Application.miniApp)
        assertEquals(listOf("sample-web" to MiniAppStopReason.REQUESTED), stops)
        assertTrue(startup.get().isFinishing)
        assertEquals("", api("GeneXusMiniApps.MiniApp", "CurrentMiniAppId").returnValue)
    }
}
