/*
 * Loads a web mini app's metadata with the native mini app loader and its steps. The metadata
 * counts as valid only when the web settings give a non-empty entry point URL. loadApplication
 * surrounds processing with the global definition's loading flags.
 */
package com.genexus.android.miniapps.web

import com.genexus.android.core.base.metadata.loader.LoadResult
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.nativ3.MiniApplicationLoader

class WebMiniApplicationLoader(miniApp: MiniApp, metadataLoadSteps: List<MetadataLoadStep>?) : MiniApplicationLoader(miniApp, metadataLoadSteps) {
    /**
     * A new WebMiniAppSettings is built here, so the definition is read again on every check.
     */
    override fun isMetadataValid(): Boolean = with(WebMiniAppSettings(appContext, application.asMiniApp())) {
        !entryPointUrl.isNullOrEmpty()
    }

    override fun loadApplication(): LoadResult {
        // The flag is raised before processing; isLoaded is set before the flag is cleared.
        Services.Application.definition.isLoadingMetadata = true

        val result: LoadResult = processMetadata()
        loadExtraMetadata()

        Services.Application.definition.isLoaded = true
        Services.Application.definition.isLoadingMetadata = false

        return result
    }
}
