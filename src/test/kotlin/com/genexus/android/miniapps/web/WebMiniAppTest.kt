/*
 * Tests web mini apps in Robolectric: loading from a local server, the browser's settings and
 * their defaults, and both JavaScript interfaces. Most tests install a web mini app by writing its
 * settings file, load it, build the startup activity from the recorded intent, and open the
 * browser from the next one. gxApiBrowser first writes a super app API definition and registers
 * its implementations, so calls on SuperAppNativeInterface reach those lambdas. Promises are
 * awaited by polling while idling the main looper.
 */
package com.genexus.android.miniapps.web

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.genexus.android.core.actions.WorkWithAction
import com.genexus.android.core.base.metadata.ObjectParameterDefinition.Companion.ACCESS_IN
import com.genexus.android.core.base.metadata.ObjectParameterDefinition.Companion.ACCESS_OUT
import com.genexus.android.core.base.metadata.StructureDefinition
import com.genexus.android.core.base.metadata.expressions.Expression
import com.genexus.android.core.base.metadata.superapp.api.NativeSuperAppApi
import com.genexus.android.core.base.metadata.superapp.api.SuperAppApi
import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod
import com.genexus.android.core.base.model.Entity
import com.genexus.android.core.base.services.ApplicationService
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApi
import com.genexus.android.core.externalapi.ExternalApiDefinition
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.miniapps.web.javascript.MiniAppNativeInterface
import com.genexus.android.miniapps.web.javascript.SuperAppNativeInterface
import com.genexus.android.superapps.TestHost
import de.andycandy.android.bridge.Bridge
import de.andycandy.android.bridge.Promise
import de.andycandy.android.bridge.Promise.State.PENDING
import de.andycandy.android.bridge.Promise.State.REJECTED
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebMiniAppTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    /**
     * Its shadow records started activities, which the helpers take one at a time.
     */
    private val application = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Saved before each test and restored after, so a handler set during a test does not carry
     * into the next.
     */
    private val exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
    private lateinit var host: ApplicationService

    @Before
    fun setUp() {
        // The host is kept so gxApiBrowser can point its metadata at a new folder and reload it.
        host = TestHost.start()
    }

    @After
    fun tearDown() = Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)

    @Test
    fun webMiniAppStartOpensTheBrowserOnItsEntryPoint() {
        TestHost.server().use { server ->
            var found = MiniAppCollection()
            // The search listener is expected to run before load on the next line; otherwise found
            // stays empty and single throws.
            Services.SuperApps.search(server.url + "search").addOnSuccessListener { found = it }
            Services.SuperApps.load(found.single { it.type == MiniApp.Type.Web }, LoadingOptions())
            val browser = open(startFromLoadIntent())

            assertEquals("https://websample.example/index.html", shadowOf(browser.webView()).lastLoadedUrl)
            assertTrue(browser.target("superapp") is SuperAppNativeInterface)
            assertTrue(browser.target("miniapp") is MiniAppNativeInterface)
        }
    }

    @Test
    fun settingsFallBackToDefaultNamesAndAnEmptyEntryPointIsInvalid() {
        // Settings with only an entry point leave both interface names at their defaults.
        val browser = open(start(DEFAULT_SETTINGS))
        assertTrue(browser.target("gxsuperapp") is SuperAppNativeInterface)
        assertTrue(browser.target("gxminiapp") is MiniAppNativeInterface)

        // An empty entry point makes the startup activity start an intent with the unload extra
        // instead of the browser.
        val next = start("""{"EntryPointURL": ""}""")
        assertTrue(next!!.getBooleanExtra("unload", false))
    }

    @Test
    fun superAppApiMethodResolvesToItsOutput() {
        val superApp = gxApiBrowser().target("gxsuperapp") as SuperAppNativeInterface

        // Greet's input reaches pGreet as pName and its pGreeting output settles the promise.
        assertEquals("Hello Ada", settled(superApp.call("Greet", arrayListOf("Ada"))).value)
    }

    @Test
    fun superAppApiResultsFollowTheMethodDefinition() {
        val superApp = gxApiBrowser().target("gxsuperapp") as SuperAppNativeInterface

        // Split's two outputs come back as an array in the order of the mapping's out parameters.
        assertArrayEquals(arrayOf("Ada", "Lovelace"), settled(superApp.call("Split", arrayListOf("Ada Lovelace"))).value as Array<*>)
        val friends = arrayListOf(mapOf("Name" to "Bob"), "not a map")
        val echo = superApp.call("Echo", arrayListOf(mapOf("Name" to "Ada"), friends))
        // The list element that is not a map is absent from the copy's Friends.
        assertEquals("""{"Name":"Ada","Friends":[{"Name":"Bob"}]}""", settled(echo).value)
        // A method with no mapping and one whose implementation returns FAIL both reject.
        assertEquals(REJECTED, settled(superApp.call("Missing", arrayListOf())).state)
        assertEquals(REJECTED, settled(superApp.call("Fail", arrayListOf())).state)
        // A null argument keeps its position
        @Suppress("UNCHECKED_CAST")
        assertEquals("|Lovelace", settled(superApp.call("Join", arrayListOf(null, "Lovelace") as ArrayList<Any>)).value)
    }

    @Test
    fun waitingSuperAppApiCallSettlesOnTheActivityResult() {
        val browser = gxApiBrowser()
        val superApp = browser.target("gxsuperapp") as SuperAppNativeInterface

        // pPick answers WAIT, so the promise stays pending until an activity result arrives.
        val picked = waitingCall(superApp)
        assertEquals(PENDING, picked.state)
        // An OK result settles the waiting call with the value taken from the result extra.
        browser.receiveResult(Activity.RESULT_OK, Intent().putExtra(WorkWithAction.EXTRA_RESULT, arrayListOf("Title", "Ada")))
        assertEquals("Ada", picked.value)

        val cancelled = waitingCall(superApp)
        // A cancelled result rejects the waiting call.
        browser.receiveResult(Activity.RESULT_CANCELED, null)
        assertEquals(REJECTED, cancelled.state)
    }

    @Test
    fun nativeSuperAppApiMethodSettlesThroughTheWaitingResult() {
        // A native API registered by name replaces the metadata-defined API, so calls go to
        // NativeApi's handlers.
        ExternalApiFactory.addApi(ExternalApiDefinition("TestNativeApi", NativeApi::class.java))
        Services.SuperApps.api = SuperAppApi(NativeSuperAppApi("TestNativeApi"))
        val superApp = open(start(DEFAULT_SETTINGS)).target("gxsuperapp") as SuperAppNativeInterface

        // The returned entity settles as JSON. The apostrophe in the second argument checks that
        // quoting survives.
        assertEquals("""{"Greeting":"Hello Ada"}""", settled(superApp.call("Greet", arrayListOf("Ada"))).value)
        assertEquals("""{"Greeting":"Hello O'Brien"}""", settled(superApp.call("Greet", arrayListOf("O'Brien"))).value)
        assertEquals(REJECTED, settled(superApp.call("Fail", arrayListOf())).state)
        assertEquals(REJECTED, settled(superApp.call("Missing", arrayListOf())).state)
    }

    @Test
    fun miniAppInterfaceAnswersTheCurrentMiniAppAndExits() {
        val miniApp = open(start(DEFAULT_SETTINGS)).target("gxminiapp") as MiniAppNativeInterface

        assertEquals("web", miniApp.CurrentMiniAppId())
        miniApp.Exit()
        // Exit starts the web startup activity with stop reason REQUESTED.
        val exit = application.nextStartedActivity
        assertEquals(WebMiniAppStartupActivity::class.java.name, exit.component?.className)
        assertEquals(MiniAppStopReason.REQUESTED, exit.getSerializableExtra("stopReason"))
        Services.Application.unloadMiniApp()
        // Once the mini app is unloaded, the current id is empty.
        assertEquals("", miniApp.CurrentMiniAppId())
    }

    /**
     * Answers Greet with an entity holding the greeting and Fail with a failure; any other method
     * is unknown.
     */
    class NativeApi : ExternalApi() {
        init {
            addMethodHandler("Greet") { parameters ->
                val greeting = Entity(StructureDefinition.EMPTY).apply { setProperty("Greeting", "Hello ${parameters[0]}") }
                ExternalApiResult.success(Expression.Value.newValue(greeting))
            }
            addMethodHandler("Fail") { ExternalApiResult.FAILURE }
        }
    }

    // An installed web mini app, loaded and started; answers the activity its startup activity starts.
    private fun start(settings: String): Intent? {
        // The type is set so the web startup activity and browser are used.
        val miniApp = MiniApp("web", 1).apply { type = MiniApp.Type.Web }
        // Writing the settings file is all the install this helper does.
        miniApp.files["webminiapp"].writeText(settings)
        Services.SuperApps.load(miniApp, LoadingOptions())
        return startFromLoadIntent()
    }

    private fun startFromLoadIntent(): Intent? {
        // Consumes the load's intent and returns the one the startup activity starts next, or null
        // when it starts none.
        Robolectric.buildActivity(WebMiniAppStartupActivity::class.java, application.nextStartedActivity).setup()
        return application.nextStartedActivity
    }

    private fun open(intent: Intent?): WebMiniAppBrowserActivity {
        assertEquals(WebMiniAppBrowserActivity::class.java.name, intent?.component?.className)
        // The intent must name the browser, so a wrong next activity fails here rather than later.
        return Robolectric.buildActivity(WebMiniAppBrowserActivity::class.java, intent).setup().get()
    }

    /**
     * The browser's WebView is the first child of its content view.
     */
    private fun WebMiniAppBrowserActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Each JavaScript interface is a Bridge dispatcher; this unwraps it, giving null when no
     * interface has that name.
     */
    private fun WebMiniAppBrowserActivity.target(name: String) = (shadowOf(webView()).getJavascriptInterface(name) as? Bridge.Dispatcher)?.target

    /**
     * Starts a dummy request with code 1 and feeds it the result, which onActivityResult forwards
     * to the super app interface.
     */
    private fun WebMiniAppBrowserActivity.receiveResult(resultCode: Int, data: Intent?) {
        val panel = Intent("panel")
        startActivityForResult(panel, 1)
        shadowOf(this).receiveResult(panel, resultCode, data)
    }

    private fun gxApiBrowser(): WebMiniAppBrowserActivity {
        // External names are used as given and implementation names get a p prefix, so Greet with
        // Name becomes pGreet with pName, the keys the lambdas below use.
        fun mapping(name: String, vararg parameters: Pair<String, Int>) = JSONObject().apply {
            for ((side, prefix) in listOf("external" to "", "implementation" to "p")) put(side, JSONObject().put("@name", prefix + name).put("parameters",
                JSONArray(parameters.map { JSONObject().put("@name", prefix + it.first).put("@access", it.second) })))
        }
        val mappings = listOf(
            mapping("Greet", "Name" to ACCESS_IN, "Greeting" to ACCESS_OUT),
            mapping("Split", "Full" to ACCESS_IN, "First" to ACCESS_OUT, "Last" to ACCESS_OUT),
            mapping("Join", "First" to ACCESS_IN, "Last" to ACCESS_IN, "Full" to ACCESS_OUT),
            mapping("Echo", "Person" to ACCESS_IN, "Friends" to ACCESS_IN, "Copy" to ACCESS_OUT),
            mapping("Fail"),
            mapping("Pick", "Title" to ACCESS_IN, "Choice" to ACCESS_OUT),
        )
        // Person, Friends and Copy are structured types; the rest are Character.
        val variables = listOf("Name", "Greeting", "Full", "First", "Last", "Title", "Choice", "Person", "Friends", "Copy")
            .map { JSONObject().put("@name", it).put("@type", if (it in listOf("Person", "Friends", "Copy")) "SDT" else "Character") }
        val api = JSONObject().put("api", JSONObject().put("mappings", JSONArray(mappings))).put("variables", JSONArray(variables))
        // Each call writes the API into a fresh temporary folder and reloads the host's metadata
        // from it.
        host.main.metadataDirectory = temporaryFolder.newFolder().apply { resolve("superapp.api").writeText(api.toString()) }
        host.loadMetadata()
        // Keyed by the p-prefixed names. Returning true succeeds, FAIL rejects and WAIT defers the
        // call.
        SuperAppMethod.implementations.putAll(mapOf(
            "pGreet" to { data -> data.setProperty("pGreeting", "Hello ${data.getProperty("pName")}"); Expression.Value.newValue(true) },
            "pSplit" to { data ->
                val (first, last) = data.getProperty("pFull").toString().split(" ")
                data.setProperty("pFirst", first)
                data.setProperty("pLast", last)
                Expression.Value.newValue(true)
            },
            "pJoin" to { data -> data.setProperty("pFull", "${data.getProperty("pFirst")}|${data.getProperty("pLast")}"); Expression.Value.newValue(true) },
            "pEcho" to { data ->
                data.setProperty("pCopy", (data.getProperty("pPerson") as Entity).apply { setProperty("Friends", data.getProperty("pFriends")) })
                Expression.Value.newValue(true)
            },
            "pFail" to { _ -> Expression.Value.FAIL },
            "pPick" to { _ -> Expression.Value.WAIT },
        ))
        return open(start(DEFAULT_SETTINGS))
    }

    private fun waitingCall(superApp: SuperAppNativeInterface): Promise<Any> {
        val promise = superApp.call("Pick", arrayListOf("Title"))
        // Polls up to 1000 times, 10 ms apart, until the interface holds a deferred call or the
        // promise has settled.
        repeat(1000) { if (superApp.deferredCall == null && promise.state == PENDING) Thread.sleep(10) }
        return promise
    }

    /**
     * Idles the main looper between checks so posted work runs. After about ten seconds it returns
     * the promise even if it is still pending.
     */
    private fun <T> settled(promise: Promise<T>): Promise<T> {
        repeat(1000) {
            if (promise.state != PENDING) return promise
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return promise
    }

    companion object {
        /**
         * Only the entry point is given, so every other setting keeps its default.
         */
        private const val DEFAULT_SETTINGS = """{"EntryPointURL": "https://web.example/"}"""
    }
}
