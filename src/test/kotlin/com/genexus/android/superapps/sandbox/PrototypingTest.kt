/*
 * Tests of the provisioning API's prototyping methods: SearchByServicesUrl reading the
 * applications a server lists, SearchByToken requiring the URL to end with the token, and
 * LoadSandbox requiring the camera permission. Each test starts the host and, where it needs one,
 * a server over a folder of mini apps.
 */
package com.genexus.android.superapps.sandbox

import android.Manifest
import com.genexus.android.core.actions.ActionResult
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.errors.SearchError
import com.genexus.android.superapps.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class PrototypingTest {
    @Test
    fun searchByServicesUrlReadsThePrototyperApplications() {
        TestHost.start()
        val folder = Files.createTempDirectory("prototyper").toFile()
        File(folder, "alpha").mkdirs()
        File(folder, "alpha/miniapp.json").writeText("""{"Id": "alpha", "Version": "v1.2", "Entry": "Alpha"}""")
        File(folder, "beta").mkdirs()
        File(folder, "beta/miniapp.json").writeText("""{"Id": "beta", "Version": "beta", "Entry": "Beta", "Token": "gxmetadata/applications.json"}""")
        TestHost.server(folder).use { server ->
            // A metadata version past Int.MAX_VALUE seconds is not a version, so each app keeps its own.
            folder.walk().forEach { it.setLastModified(4_000_000_000_000) }
            val apps = search(server.url).returnValue as MiniAppCollection
            assertEquals(listOf("Alpha" to 12, "Beta" to 1), apps.map { it.appEntry to it.version })
            assertEquals(server.url + "gxmetadata/Alpha.zip", apps[0].metadataRemoteUrl)

            folder.walk().forEach { it.setLastModified(1_700_000_000_000) }
            // 1_700_000_000_000 ms is 1_700_000_000 s, which fits in an Int, so both apps take it
            // as their version.
            assertEquals(listOf(1_700_000_000, 1_700_000_000), (search(server.url).returnValue as MiniAppCollection).map { it.version })

            // Under search/ the server answers with its mini apps, an array without apps.
            val noApps = search(server.url + "search")
            assertEquals(ActionResult.FAILURE to SearchError.INVALID_RESPONSE, noApps.actionResult to noApps.returnValue)
        }
        folder.deleteRecursively()
    }

    @Test
    fun searchByTokenNeedsTheUrlToEndWithTheToken() {
        TestHost.start()
        TestHost.server().use { server ->
            val found = provisioning("SearchByToken", server.url + "search/abc", "abc")
            assertEquals(MiniAppCollection(), found.returnValue)
            assertThrows(IllegalArgumentException::class.java) { provisioning("SearchByToken", server.url + "search/abc/", "abc") }
        }
    }

    @Test
    fun loadSandboxNeedsTheCamera() {
        TestHost.start()
        // The counter is read first and compared by difference, because it is held on an object
        // and other tests may already have raised it.
        val launches = LoadSandboxInvokerImpl.launches
        // Without the CAMERA permission the call throws SecurityException and the sandbox is not
        // launched.
        assertThrows(SecurityException::class.java) { provisioning("LoadSandbox") }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val result = provisioning("LoadSandbox")

        assertTrue(result.returnValue as Boolean)
        assertEquals(launches + 1, LoadSandboxInvokerImpl.launches)
    }

    private fun search(servicesUrl: String) = provisioning("SearchByServicesUrl", servicesUrl)

    private fun provisioning(method: String, vararg parameters: Any?): ExternalApiResult =
        ExternalApiFactory.createInstance("GeneXusSuperApps.Provisioning")!!.execute(method, parameters.toList())
}
