package com.genexus.android.superapps

import android.content.pm.Signature
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.ApplicationService
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.SuperAppSettings
import com.genexus.superapps.server.SuperAppsServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part in tests: the super app with the sample settings and superapp.api, the module started on it, and
 * the SuperApps server replacement over the sample mini apps, whose certificate is the super app's own.
 */
object TestHost {
    const val SUPER_APP_TOKEN = "sample-token"
    val samples = File("stubs/sample")

    fun start(configure: SuperAppSettings.() -> Unit = {}): ApplicationService {
        val context = RuntimeEnvironment.getApplication()
        val main = GenexusApplication().apply {
            name = "SuperApp"
            appEntry = "SuperApp"
            metadataDirectory = File(samples, "superapp")
            superAppSettings = SuperAppSettings().apply { id = "sample-superapp"; version = 1 }.apply(configure)
        }
        Services.Analytics.exceptions.clear()
        Services.Analytics.crashlytics.keys.clear()
        return ApplicationService(context, main).also {
            Services.Application = it
            SuperAppsModule().initialize(context)
        }
    }

    fun server(folder: File = File(samples, "miniapps")): SuperAppsServer =
        SuperAppsServer(folder, SUPER_APP_TOKEN, File(samples, "superapp.p12")).also {
            val context = RuntimeEnvironment.getApplication()
            @Suppress("DEPRECATION")
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature(it.certificate.encoded))
        }
}
