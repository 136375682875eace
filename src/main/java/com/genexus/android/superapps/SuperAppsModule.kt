/*
 * Plugs super-app support into module startup: initialize registers a metadata listener, three
 * external APIs, the SuperApps implementation, a mini-app lifecycle listener and, when enabled,
 * dynamic features. The listener runs SuperAppApiLoadStep when metadata finishes loading, then
 * unregisters itself. The SuperApps settings are read only after connectSuperApps has run.
 */
package com.genexus.android.superapps

import android.content.Context
import com.genexus.android.core.application.LifecycleListeners.MetadataLoading
import com.genexus.android.core.base.services.IApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiDefinition
import com.genexus.android.core.externalapi.ExternalApiFactory
import com.genexus.android.core.framework.GenexusModule
import com.genexus.android.dynamicfeatures.DynamicFeaturesModule
import com.genexus.android.miniapps.MiniAppAPI
import com.genexus.android.superapps.api.metadata.SuperAppApiLoadStep

class SuperAppsModule: GenexusModule {

    // Loads the SuperApp API metadata once the application metadata has finished loading.
    private val metadataListener = object : MetadataLoading {
        override fun onMetadataLoadFinished(application: IApplication) {
            // The load step takes its main object and context from the application passed to the
            // callback, not from the module's own context.
            SuperAppApiLoadStep(
                application.main,
                application.appContext
            ).load()
            // Only needed once, so stop listening after the first load.
            application.lifecycle.unregisterOnMetadataLoadFinished(this)
        }
    }

    override fun initialize(context: Context) {
        Services.Application.lifecycle.registerOnMetadataLoadFinished(metadataListener)

        // Register external APIs.
        ExternalApiFactory.addApi(ExternalApiDefinition("GeneXusSuperApps.Provisioning", ProvisioningAPI::class.java))
        ExternalApiFactory.addApi(ExternalApiDefinition("GeneXusSuperApps.MiniApps", MiniAppsAPI::class.java))
        // This API is registered under the GeneXusMiniApps prefix, while the other two use
        // GeneXusSuperApps.
        ExternalApiFactory.addApi(ExternalApiDefinition("GeneXusMiniApps.MiniApp", MiniAppAPI::class.java))

        //register SuperApps implementation
        Services.Application.servicesLinker.connectSuperApps(SuperAppsHelper(context))

        //register lifecycle listeners
        val catchUnhandledExceptions = Services.SuperApps.settings.catchUnhandledExceptions
        // The exception-catching flag is read here and passed into the listener when it is
        // created.
        Services.Application.lifecycle.registerMiniApplicationLifecycleListener(MiniAppsLifecycleListener(catchUnhandledExceptions))

        // When this flag is false, no DynamicFeaturesModule is created at all.
        if (Services.SuperApps.settings.checkDynamicDependencies) {
            // add support for dynamic features.
            val supportDynamicFeatures = DynamicFeaturesModule()
            // The nested module gets the same context this module received.
            supportDynamicFeatures.initialize(context)
        }
    }
}
