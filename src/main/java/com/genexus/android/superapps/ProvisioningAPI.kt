/*
 * Maps five search and load methods to tasks from Services.SuperApps or its prototyping helper,
 * each answered through resultOf. The search methods take their URL or token from the parameters
 * by toString. The sandbox and prototyper loads are suspend calls, so the calling thread waits
 * until they hand back their task.
 */
package com.genexus.android.superapps

import com.genexus.android.core.base.services.Services
import com.genexus.android.superapps.sandbox.SuperAppsPrototypingHelper
import kotlinx.coroutines.runBlocking

/**
 * The super app's API to find mini apps and to load sandbox and prototyper apps (GeneXusSuperApps.Provisioning).
 */
class ProvisioningAPI : TaskExternalApi() {
    /**
     * Read on every access; the cast throws if the prototyping object is another type.
     */
    private val prototyping: SuperAppsPrototypingHelper
        get() = Services.SuperApps.prototyping as SuperAppsPrototypingHelper

    init {
        addMethodHandler(METHOD_SEARCH) { resultOf(Services.SuperApps.search(it[0].toString())) }
        addMethodHandler(METHOD_SEARCH_BY_TOKEN) { resultOf(prototyping.searchByToken(it[0].toString(), it[1].toString())) }
        addMethodHandler(METHOD_SEARCH_BY_SERVICES_URL) { resultOf(prototyping.searchByServicesUrl(it[0].toString())) }
        // runBlocking blocks the caller only until the task is returned, not until it completes.
        addMethodHandler(METHOD_LOAD_SANDBOX) { resultOf(runBlocking { prototyping.loadSandbox() }) }
        addMethodHandler(METHOD_LOAD_PROTOTYPER) { resultOf(runBlocking { prototyping.loadPrototyping() }) }
    }

    companion object {
        private const val METHOD_SEARCH = "Search"
        private const val METHOD_SEARCH_BY_TOKEN = "SearchByToken"
        private const val METHOD_SEARCH_BY_SERVICES_URL = "SearchByServicesUrl"
        private const val METHOD_LOAD_SANDBOX = "LoadSandbox"
        private const val METHOD_LOAD_PROTOTYPER = "LoadPrototyper"
    }
}
