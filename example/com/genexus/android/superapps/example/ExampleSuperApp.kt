/*
 * Runs one end-to-end walkthrough under Robolectric. It starts a local mini app server over the
 * sample folder and gives the device's package the server's signing certificate. It then
 * configures the super app and initializes its module, queries the server's search endpoint
 * through the provisioning API, and runs each mini app found. Running a mini app means loading it,
 * building its startup and entry activities by hand from the intents Robolectric recorded, and
 * exiting it. Services.Application must be set before the module starts and before any API call
 * goes through the api helper.
 */
package com.genexus.android.superapps.example

import android.app.Activity
import android.content.pm.Signature
import android.view.ViewGroup
import android.webkit.WebView
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.expressions.Expression
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod
import com.genexus.android.core.base.services.ApplicationService
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.SuperAppSettings
import com.genexus.android.miniapps.web.WebMiniAppBrowserActivity
import com.genexus.android.superapps.SuperAppsModule
import com.genexus.superapps.server.SuperAppsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * An example super app, the host's part under Robolectric: it serves the sample mini apps, starts the module, then
 * searches, loads, starts and stops each mini app through the module's external APIs.
 * mvn -q test -Pexample [-Dserver=URL]
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSuperApp {
    /**
     * The Robolectric application; its shadow records started activities, and the steps below take
     * them from that queue in order.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val samples = File("stubs/sample")
        // use closes the server when the run ends, also when a step throws.
        SuperAppsServer(File(samples, "miniapps"), TOKEN, File(samples, "superapp.p12")).use { server ->
            // This device's super app is signed with the certificate the mini apps are signed for.
            @Suppress("DEPRECATION")
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature(server.certificate.encoded))
            // An empty server property counts as absent, so running with -Dserver= still uses the
            // local server's URL.
            val serverUrl = System.getProperty("server")?.takeIf { it.isNotEmpty() } ?: server.url
            step("SuperApps server: $serverUrl")
            startSuperApp(samples, serverUrl)

            // A trailing slash is dropped before /search is appended, so a base URL with or
            // without one gives the same search URL.
            val search = api("GeneXusSuperApps.Provisioning", "Search", serverUrl.removeSuffix("/") + "/search")
            // Any return value other than a collection, such as an error, ends the run after
            // printing it.
            if (search.returnValue !is MiniAppCollection) return step("Search failed: ${search.returnValue}")
            val miniApps = search.returnValue as MiniAppCollection
            step("Found ${miniApps.size} mini apps: ${miniApps.joinToString { "${it.name} (${it.type})" }}")
            // Mini apps run one after another, since each run reads the next started activities
            // from the one shared shadow queue.
            miniApps.forEach { run(it) }
        }
    }

    /**
     * Builds the host's application definition in code and makes it the global application. Only
     * then does it initialize the module, which the next step reports as Services.SuperApps.
     */
    private fun startSuperApp(samples: File, serverUrl: String) {
        val main = GenexusApplication().apply {
            name = "ExampleSuperApp"
            appEntry = "ExampleSuperApp"
            metadataDirectory = File(samples, "superapp")
            superAppSettings = SuperAppSettings().apply {
                id = "sample-superapp"
                version = 1
                superAppToken = TOKEN
                // Built the same way as the search URL, with any trailing slash dropped before
                // /token.
                tokenCheckUrl = serverUrl.removeSuffix("/") + "/token"
            }
        }
        val application = ApplicationService(context, main)
        Services.Application = application
        SuperAppsModule().initialize(context)
        step("Module started: Services.SuperApps is ${Services.SuperApps.javaClass.simpleName}")
        // The listener prints lifecycle events between the steps, so the output shows when each
        // mini app is created, started, stopped or failed.
        Services.Application.lifecycle.registerMiniApplicationLifecycleListener(object : LifecycleListeners.MiniApp {
            override fun onMiniAppCreated(miniApp: MiniApp) = step("  lifecycle: ${miniApp.name} created")
            override fun onMiniAppStarted(miniApp: MiniApp) = step("  lifecycle: ${miniApp.name} started")
            override fun onMiniAppStopped(miniApp: MiniApp, reason: MiniAppStopReason) = step("  lifecycle: ${miniApp.name} stopped ($reason)")
            override fun onMiniAppException(miniApp: MiniApp, t: Throwable) = step("  lifecycle: ${miniApp.name} threw $t")
        })
        // The super app's own object behind its API method GetUserName.
        SuperAppMethod.implementations["GetUserNameProc"] = { data -> data.setProperty("Name", "Ada"); Expression.Value.newValue(true) }
        application.loadMetadata()
        // The safe calls print null when no super app API was read from the metadata.
        step("Super App API loaded: ${Services.SuperApps.api?.gxApi?.methods?.joinToString { it.definition.name }}")
    }

    /**
     * Loads one mini app and drives its activities in the order they are started: the startup
     * activity, then the entry screen, and for web mini apps the browser. It then exits through
     * the mini app API and delivers the exit intent back to the startup activity.
     */
    private fun run(miniApp: MiniApp) {
        step("Loading ${miniApp.name}")
        val load = api("GeneXusSuperApps.MiniApps", "Load", miniApp)
        step("  load: ${load.actionResult} ${load.returnValue ?: ""}")
        // If Load started no activity, this mini app is left after printing its load result.
        val loadIntent = shadowOf(context).nextStartedActivity ?: return
        step("  startup activity started: ${loadIntent.component?.shortClassName}")
        @Suppress("UNCHECKED_CAST")
        val startup = Robolectric.buildActivity(Class.forName(loadIntent.component!!.className) as Class<Activity>, loadIntent).setup()
        val entry = shadowOf(context).nextStartedActivity
        step("  entry screen: ${entry?.component?.shortClassName}")
        // Only web mini apps get a browser. Its WebView is the first child of the content view
        // because the browser sets it as its content.
        if (miniApp.type == MiniApp.Type.Web) {
            val browser = Robolectric.buildActivity(WebMiniAppBrowserActivity::class.java, entry).setup().get()
            val webView = browser.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            step("  browser shows: ${shadowOf(webView).lastLoadedUrl}")
        }
        step("  current mini app: ${api("GeneXusMiniApps.MiniApp", "CurrentMiniAppId").returnValue}")
        // Exit starts an intent for the startup activity. Delivering it with newIntent lets the
        // next step report whether that activity is then finishing.
        api("GeneXusMiniApps.MiniApp", "Exit")
        startup.newIntent(shadowOf(context).nextStartedActivity)
        step("  stopped; startup activity finishing: ${startup.get().isFinishing}")
    }

    /**
     * Looks the API up by name and runs one method with the varargs as its parameter list; the !!
     * throws when no API is registered under that name.
     */
    private fun api(name: String, method: String, vararg parameters: Any?): ExternalApiResult =
        ExternalApiFactory.createInstance(name)!!.execute(method, parameters.toList())

    private fun step(text: String) = println(text)

    companion object {
        // The same value is passed to the server and stored as the super app's token.
        private const val TOKEN = "sample-token"
    }
}
