/*
 * Tests how superapp.api metadata becomes Services.SuperApps.api and how a mini app's API mock is
 * downloaded, checked, extracted and attached. The metadata tests write superapp.api into a
 * temporary metadata folder and call loadMetadata on the host. The mock test builds a mini app
 * folder, serves it, searches and loads it with API mocking allowed, then exits and loads it
 * again. Two further tests call SuperAppApiMockLoadStep and SuperAppMockZipHelper directly to
 * check that bad mock types and zip entries outside the version folder are refused.
 */
package com.genexus.android.superapps.api.metadata

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.nativ3.NativeMiniAppStartupActivity
import com.genexus.android.superapps.TestHost
import com.genexus.android.superapps.api.SuperAppsApiMock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SuperAppApiLoadingTest {
    /**
     * Gives each test an empty folder, which JUnit deletes afterwards.
     */
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun metadataListenerInstallsTheSuperAppApiOnce() {
        val host = TestHost.start()
        // Points the main application at the temporary folder, so loadMetadata reads the
        // superapp.api written next.
        host.main.metadataDirectory = temporaryFolder.root
        temporaryFolder.newFile("superapp.api").writeText(
            """{"api": {"mappings": [$MAPPING]},
            "events": [{"@name": "OnLogin", "@mode": "sync", "action": [{"@name": "First"}, {"@name": "Second"}]}],
            "variables": [{"@name": "UserId", "@type": "Character"}]}"""
        )
        host.loadMetadata()

        val api = Services.SuperApps.api!!.gxApi!!
        val method = api.methods.single()
        assertEquals("GetUserName", method.definition.name)
        assertEquals(listOf("UserId", "UserName"), method.definition.parameters.map { it.name })
        assertEquals("GetUserNameProc", method.implementation.name)
        // The access values 1 and 2 come from the implementation's parameters.
        assertEquals(listOf(1, 2), method.implementation.parameters.map { it.access })
        val event = api.events.single()
        assertEquals(listOf("OnLogin", "sync", "OnLogin"), listOf(event.name, event.mode, event.action.name))
        assertEquals(listOf("Second"), event.action.nextActions.map { it.name })
        assertEquals(listOf("UserId"), api.variables.map { it.name })

        Services.SuperApps.api = null
        host.loadMetadata()
        assertNull(Services.SuperApps.api)
    }

    @Test
    fun mappingWithoutNameThrowsAndInstallsNothing() {
        val host = TestHost.start()
        host.main.metadataDirectory = temporaryFolder.root
        val file = temporaryFolder.newFile("superapp.api")
        file.writeText("""{"api": {"mappings": [$MAPPING, {"external": {"@name": "Other"}, "implementation": {}}]}}""")

        assertThrows(IllegalArgumentException::class.java) { host.loadMetadata() }
        assertNull(Services.SuperApps.api)

        // The listener stays registered after a failed load.
        file.writeText("""{"api": {"mappings": [$MAPPING]}}""")
        host.loadMetadata()
        assertEquals("GetUserName", Services.SuperApps.api!!.gxApi!!.methods.single().definition.name)
    }

    @Test
    fun mockIsDownloadedLoadedAttachedAndClearedOnExit() {
        TestHost.start().loadMetadata()
        // use closes the server even when an assertion fails.
        TestHost.server(miniAppsFolder()).use { server ->
            var found: MiniApp? = null
            // The !! on the next line relies on the success listener having run by the time search
            // returns here.
            Services.SuperApps.search(server.url + "search").addOnSuccessListener { found = it.single() }
            val miniApp = found!!

            val startup = start(miniApp)
            val mock = Services.SuperApps.api!!.getMock() as SuperAppsApiMock
            assertEquals(listOf("MockApi", "MockEO"), listOf(mock.mockSuperAppObject, mock.mockExternalObject))
            // Each key is a kind and a lowercased name: the domain Dm in domains.json becomes
            // domain:dm, and the dashboard instance D becomes view:d.
            assertEquals(
                setOf("serverinfo:appid", "settings:workwith", "theme:t", "images:i", "language:l", "domain:dm", "attribute:a",
                    "sdt:s", "bc:e", "view:d", "view:w", "procedure:p", "deeplink:dl"),
                mock.mockApplication.definition.objects.keys
            )
            assertEquals("Mock", mock.mockApplication.properties?.optString("Name"))
            assertEquals("MockMethod", Services.SuperApps.api!!.gxApi!!.methods.single().definition.name)

            // The exit only takes effect once its intent is delivered to the startup activity, as
            // with the crash exit.
            Services.SuperApps.exit(startup.get())
            startup.newIntent(shadowOf(context).nextStartedActivity)
            assertNull(Services.SuperApps.api!!.getMock())
            assertNull(Services.Application.miniApp)

            // An extracted file changed on the device stays: the unchanged version is not downloaded again.
            miniApp.files["domains.json"].writeText("""{"domains": [{"@name": "Kept"}]}""")
            start(miniApp)
            val loadedAgain = (Services.SuperApps.api!!.getMock() as SuperAppsApiMock).mockApplication.definition.objects.keys
            assertTrue("domain:kept" in loadedAgain)
            assertFalse("domain:dm" in loadedAgain)
        }
    }

    @Test
    fun invalidMockObjectTypesThrow() {
        TestHost.start()
        val miniApp = MiniApp("types", 1).apply { appEntry = "Main" }
        // The same step is used for every descriptor, so each load reads the file as it is at that
        // moment.
        val step = SuperAppApiMockLoadStep(miniApp, context)
        for ((api, externalObject) in listOf("Procedure:Api" to "Panel:Eo", "ExternalObject:Api" to "")) {
            miniApp.files["main.superappmock"].writeText(mockDescriptor(api, externalObject))
            assertThrows(IllegalArgumentException::class.java) { step.load() }
        }
        // A Panel mock without an external object passes the check.
        miniApp.files["main.superappmock"].writeText(mockDescriptor("Panel:Api", ""))
        step.load()
    }

    @Test
    fun zipEntriesOutsideTheVersionFolderAreRefused() {
        TestHost.start()
        val miniApp = MiniApp("zip", 1)
        val helper = SuperAppMockZipHelper(context, GenexusApplication(), miniApp)
        val versionDirectory = miniApp.files.versionDirectory
        helper.unzip(zipOf("inside.json").inputStream())
        assertTrue(File(versionDirectory, "inside.json").isFile)
        for (name in listOf("../x", "../1x")) {
            assertThrows(IOException::class.java) { helper.unzip(zipOf(name).inputStream()) }
            assertFalse(File(versionDirectory, name).exists())
        }
    }

    private fun start(miniApp: MiniApp): ActivityController<NativeMiniAppStartupActivity> {
        // With allowApiMocking set, load downloads the mock and queues the native startup
        // activity. Setting up that activity is what attaches the mock that the callers then read.
        Services.SuperApps.load(miniApp, LoadingOptions().apply { allowApiMocking = true })
        return Robolectric.buildActivity(NativeMiniAppStartupActivity::class.java, shadowOf(context).nextStartedActivity).setup()
    }

    private fun mockDescriptor(api: String, externalObject: String) =
        """{"SuperAppAPIMock": "$api", "SuperAppAPIExternalObject": "$externalObject"}"""

    /**
     * A zip with one entry under the given name, containing {}. The use block closes the stream,
     * which writes the zip's end records before the bytes are read.
     */
    private fun zipOf(name: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry(name)); it.write("{}".toByteArray()) }
    }.toByteArray()

    /**
     * Builds miniapps/mock as a native mini app with the entry Main. Its descriptor names the
     * MockApi procedure and the MockEO external object. MockApi holds one file for each kind of
     * object checked in the mock test, and the files given only as {} add the objects whose
     * contents are not checked.
     */
    private fun miniAppsFolder(): File {
        val folder = temporaryFolder.newFolder("miniapps", "mock")
        mapOf(
            "miniapp.json" to """{"Id": "mock-app", "Version": 1, "Name": "Mock", "Entry": "Main", "Type": "Native"}""",
            "Main/main.gxapp" to "{}",
            "Main/main.superappmock" to mockDescriptor("Procedure:MockApi", "ExternalObject:MockEO"),
            "MockApi/MockApimockapi.gxapp" to """{"Attributes": [{"@name": "A"}], "SDTs": [{"@name": "S"}], "Procedures": [{"@name": "P"}],
                "Instances": [{"@name": "D", "@pattern": "Dashboard"}, {"@name": "W", "@pattern": "WorkWith"}]}""",
            "MockApi/MockApimockapi.properties" to """{"Name": "Mock"}""",
            "MockApi/themes.json" to """{"themes": [{"@name": "T"}]}""",
            "MockApi/images.json" to """{"images": [{"@name": "I"}]}""",
            "MockApi/languages.json" to """{"languages": [{"@name": "L"}]}""",
            "MockApi/domains.json" to """{"domains": [{"@name": "Dm"}]}""",
            "MockApi/entities.json" to """{"entities": [{"@name": "E"}]}""",
            "MockApi/deeplinks.json" to """{"deeplinks": [{"@name": "Dl"}]}""",
            "MockApi/superapp.api" to """{"api": {"mappings": [{"external": {"@name": "MockMethod"}, "implementation": {"@name": "MockProc"}}]}}""",
        ).plus(listOf("appid.json", "wwsettings.json", "t.theme", "i.images", "l.language", "e.bc", "d.dashboard", "w.ww").map { "MockApi/$it" to "{}" })
            .forEach { (path, text) -> File(folder, path).apply { parentFile.mkdirs() }.writeText(text) }
        // Returns the miniapps folder, so the server sees mock as its one mini app.
        return folder.parentFile
    }

    companion object {
        /**
         * One mapping with an input and an output parameter on each side, shared by the metadata
         * tests.
         */
        private const val MAPPING = """{"external": {"@name": "GetUserName", "parameters": [{"@name": "UserId", "@access": 1}, {"@name": "UserName", "@access": 2}]},
            "implementation": {"@name": "GetUserNameProc", "parameters": [{"@name": "Id", "@access": 1}, {"@name": "Name", "@access": 2}]}}"""
    }
}
