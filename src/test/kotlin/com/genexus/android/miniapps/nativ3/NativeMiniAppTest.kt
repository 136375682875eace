/*
 * Tests native mini apps in Robolectric against a local server from TestHost. It covers a full
 * load and start, the startup activity without the load extra, a load whose metadata was changed
 * after search, and the invalidator's count limit. Stored mini apps are faked by storeMiniApp,
 * which writes a last-used time to preferences and a version folder and zip under filesDir.
 */
package com.genexus.android.miniapps.nativ3

import android.content.Context
import android.content.Intent
import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.superapps.TestHost
import com.genexus.android.superapps.configuration.MiniAppInvalidator
import com.genexus.android.superapps.exception.MiniAppStartupActivityException
import com.genexus.superapps.server.SuperAppsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeMiniAppTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun nativeMiniAppStartsFromItsLoadIntent() {
        // Each test starts the host first, since it sets the global services the rest reads.
        TestHost.start()
        TestHost.server().use { server ->
            val miniApp = findNativeMiniApp(server)
            // One stored mini app was used a day ago and one forty days ago; with maxDays 30 the
            // load should remove only the older one.
            val recent = storeMiniApp("recent", daysAgo = 1)
            val expired = storeMiniApp("expired", daysAgo = 40)
            val events = mutableListOf<String>()
            Services.Application.lifecycle.registerMiniApplicationLifecycleListener(object : LifecycleListeners.MiniApp {
                override fun onMiniAppCreated(miniApp: MiniApp) { events += "created" }
                override fun onMiniAppStarted(miniApp: MiniApp) { events += "started" }
                override fun onMiniAppStopped(miniApp: MiniApp, reason: MiniAppStopReason) {}
                override fun onMiniAppException(miniApp: MiniApp, t: Throwable) {}
            })

            Services.SuperApps.load(miniApp, LoadingOptions().apply { maxDays = 30 })
            // The load started the startup activity; building it from that intent runs the
            // startup, which starts the entry screen checked below.
            Robolectric.buildActivity(NativeMiniAppStartupActivity::class.java, shadowOf(context).nextStartedActivity).setup()

            assertTrue(miniApp.files.get("nativesample.dashboard").isFile)
            assertTrue(miniApp.definition.isLoaded)
            assertEquals("NativeSample", shadowOf(context).nextStartedActivity.getStringExtra("View"))
            // Only created and started are recorded, and in that order.
            assertEquals(listOf("created", "started"), events)
            // The load stamped the last use within the last minute.
            assertTrue(miniApp.preferences.lastUsed > System.currentTimeMillis() - 60_000)
            assertEquals(listOf(true, false), listOf(recent, expired).map { it.exists() })
        }
    }

    @Test
    fun startupActivityWithoutTheLoadExtraThrows() {
        TestHost.start()
        // A mini app is current, but the empty intent carries no load extra.
        Services.Application.setMiniApp(MiniApp("sample-native", 1))

        assertThrows(MiniAppStartupActivityException::class.java) {
            Robolectric.buildActivity(NativeMiniAppStartupActivity::class.java, Intent()).setup()
        }
    }

    @Test
    fun tamperedMetadataFailsTheSignatureCheck() {
        TestHost.start()
        // The samples are copied so that changing a file leaves the shared sample folder
        // untouched.
        val folder = Files.createTempDirectory("miniapps").toFile()
        File(TestHost.samples, "miniapps").copyRecursively(folder)
        TestHost.server(folder).use { server ->
            val miniApp = findNativeMiniApp(server)
            // Changed after the search but before the load, so the metadata the load downloads no
            // longer matches its signature.
            File(folder, "native/NativeSample/nativesample.properties").writeText("{\"Name\": \"Tampered\"}")
            var error: LoadError? = null

            // The failure listener is expected to have run by the time load returns, since the
            // assertions follow at once.
            Services.SuperApps.load(miniApp, LoadingOptions()).addOnFailureListener { error = it }

            assertEquals(LoadError.SIGNATURE, error)
            // A failed check leaves no stored package and starts no activity.
            assertFalse(File(context.filesDir, "miniapps/sample-native/1.zip").exists())
            assertNull(shadowOf(context).nextStartedActivity)
        }
        folder.deleteRecursively()
    }

    @Test
    fun invalidatorKeepsTheCurrentMiniAppAndLimitsTheCount() {
        TestHost.start()
        val stored = listOf(storeMiniApp("current", daysAgo = 100), storeMiniApp("first", daysAgo = 1), storeMiniApp("second", daysAgo = 200))

        // Zero for both limits removes nothing.
        MiniAppInvalidator(MiniApp("current", 1)).run(0, 0)
        assertTrue(stored.all { it.exists() })

        // With maxCount 2, current takes one slot. The others sorted newest first are first and
        // second, and drop(1) removes second, so current stays though it was used longer ago than
        // first.
        MiniAppInvalidator(MiniApp("current", 1)).run(2, 0)
        assertEquals(listOf(true, true, false), stored.map { it.exists() })
    }

    private fun findNativeMiniApp(server: SuperAppsServer): MiniApp {
        // search is appended directly to the server URL, which is expected to end with a slash.
        val search = ExternalApiFactory.createInstance("GeneXusSuperApps.Provisioning")!!.execute("Search", listOf(server.url + "search"))
        return (search.returnValue as MiniAppCollection).first { it.type == MiniApp.Type.Native }
    }

    /**
     * Fakes a stored mini app by setting its last use some days back and creating its version
     * folder and zip; returns its folder.
     */
    private fun storeMiniApp(id: String, daysAgo: Long): File {
        context.getSharedPreferences("MiniApp.$id", Context.MODE_PRIVATE).edit()
            .putLong("LastUsed", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)).commit()
        return File(context.filesDir, "miniapps/$id").also { File(it, "1").mkdirs(); File(it, "1.zip").writeText("zip") }
    }
}
