/*
 * Loads a mini app's metadata through the base ApplicationLoader. When the current version is not
 * installed yet, it first unzips the downloaded package, and after a successful load it runs any
 * extra load steps. The global definition's isLoadingMetadata flag is raised for the whole load,
 * and isLoaded is set from the result code.
 */
package com.genexus.android.miniapps.nativ3

import com.genexus.android.core.base.metadata.loader.ApplicationLoader
import com.genexus.android.core.base.metadata.loader.LoadResult
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp

/**
 * Loads a mini app from its downloaded metadata, then runs the extra load steps.
 */
open class MiniApplicationLoader(private val miniApp: MiniApp, private val metadataLoadSteps: List<MetadataLoadStep>?) :
    ApplicationLoader(miniApp) {

    override fun loadApplication(): LoadResult {
        Services.Application.definition.isLoadingMetadata = true

        val result = processMetadata()
        // Extra steps run only after a successful load; a failed load returns its code unchanged.
        if (result.code == LoadResult.RESULT_OK)
            loadExtraMetadata()

        Services.Application.definition.isLoaded = result.code == LoadResult.RESULT_OK
        Services.Application.definition.isLoadingMetadata = false

        return result
    }

    /**
     * Extracts the downloaded metadata when this version is not extracted yet, then loads it.
     */
    protected fun processMetadata(): LoadResult {
        // The downloaded archive is preferred over the local file; with neither, nothing is
        // unzipped and the next check fails.
        if (!miniApp.isCurrentVersionInstalled) {
            val compressedMetadata = miniApp.files.compressedMetadata ?: miniApp.files.compressedMetadataLocalFile
            compressedMetadata?.inputStream()?.use { MiniAppZipHelper(appContext, miniApp).unzip(it) }
        }

        // Checked again after unzipping, since the archive may not install this version.
        if (!miniApp.isCurrentVersionInstalled) {
            Services.Log.error(TAG, "MiniApp '${miniApp.appEntry}' has no metadata to load.")
            return LoadResult.result(LoadResult.RESULT_INVALID_METADATA)
        }

        return super.loadApplication()
    }

    protected fun loadExtraMetadata() {
        metadataLoadSteps?.forEach { it.load() }
    }

    companion object {
        private const val TAG = "MiniApplicationLoader"
    }
}
