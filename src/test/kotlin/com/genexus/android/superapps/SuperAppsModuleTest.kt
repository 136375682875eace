/*
 * Checks that starting the host, which runs SuperAppsModule.initialize, installs SuperAppsHelper
 * as the SuperApps service and registers the three external API classes under their names. It also
 * checks that the module registers a mini app lifecycle listener that reports a mini app's
 * exception to analytics.
 */
package com.genexus.android.superapps

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.MiniAppAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuperAppsModuleTest {
    @Test
    fun initializeConnectsTheModuleToTheHost() {
        TestHost.start()

        assertTrue(Services.SuperApps is SuperAppsHelper)
        assertEquals(ProvisioningAPI::class.java, ExternalApiFactory.getDefinition("GeneXusSuperApps.Provisioning")?.apiClass)
        assertEquals(MiniAppsAPI::class.java, ExternalApiFactory.getDefinition("GeneXusSuperApps.MiniApps")?.apiClass)
        assertEquals(MiniAppAPI::class.java, ExternalApiFactory.getDefinition("GeneXusMiniApps.MiniApp")?.apiClass)

        // The mini app lifecycle listener is registered: it reports a mini app's exception.
        Services.Application.lifecycle.notifyMiniApplicationException(MiniApp("app", 1), RuntimeException("crash"))
        // TestHost.start clears the reported exceptions, so exactly one means the notification was
        // reported once.
        assertEquals(1, Services.Analytics.exceptions.size)
    }
}
