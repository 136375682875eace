/*
 * Sets up a mock for the super app API from a mini app's superappmock file. load reads the mock
 * object names from that file and checks their object types. It then builds a GenexusApplication
 * for the mock and downloads and unzips the mock metadata when the stored version differs from the
 * remote one. Finally it loads that metadata with SuperAppMockLoader and, on success, hands a
 * SuperAppsApiMock to the current API. Download, extraction and load failures log an error and
 * return without setting a mock.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context
import com.genexus.android.ContextImpl
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.enums.GxObjectTypes
import com.genexus.android.core.base.metadata.loader.LoadResult
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.UrlBuilder
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.api.SuperAppsApiMock
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class SuperAppApiMockLoadStep constructor(private val miniApp: MiniApp,
                                          private val context: Context) : MetadataLoadStep {

    companion object {
        private const val TAG = "SuperAppAPIMockLoader"
        private const val FILE_MOCK_API = "superappmock"
        private const val KEY_API_MOCK_NAME = "SuperAppAPIMock"
        private const val KEY_EO_MOCK_NAME = "SuperAppAPIExternalObject"
    }

    override fun load() {

        // Without a mock file the mini app simply gets no mock.
        val fileMockApi = getSuperAppApiMockFileObject() ?: return

        val metadataApiMockKey = fileMockApi.getString(KEY_API_MOCK_NAME)
        var metadataEoMockKey = fileMockApi.getString(KEY_EO_MOCK_NAME)

        // The object types come from the key names and are checked before anything is downloaded.
        val gxTypeApiMock = GxObjectTypes.getGxObjectTypeFromName(metadataApiMockKey)
        val gxTypeEoMock = GxObjectTypes.getGxObjectTypeFromName(metadataEoMockKey)

        // The external object key, when set, must name an external object. The API mock key must
        // name a procedure or a panel. Otherwise the load throws.
        if (!metadataEoMockKey.isNullOrEmpty() && gxTypeEoMock != GxObjectTypes.EXTERNAL_OBJECT ||
            ((gxTypeApiMock != GxObjectTypes.PROCEDURE) && (gxTypeApiMock != GxObjectTypes.PANEL)))
            throw IllegalArgumentException("Super App API Mock object types are invalid")

        metadataEoMockKey = MetadataLoader.getObjectName(metadataEoMockKey)
        val metadataApiMockName = MetadataLoader.getObjectName(metadataApiMockKey)

        // The mock application takes the API mock object's name as both name and entry, and shares
        // the mini app's API URI and URL builder.
        val mockApplication = GenexusApplication().apply {
            name = metadataApiMockName
            appEntry = metadataApiMockName
            apiUri = miniApp.apiUri
            UriMaker = UrlBuilder(miniApp.apiUri)
            definition.isLoaded = true
        }

        // Equal stored and remote versions skip the download and reuse the metadata extracted
        // earlier.
        val currentMockVersion = miniApp.preferences.extractedMockVersion
        val remoteMockVersion = Services.HttpService.getRemoteMetadataVersion(currentMockVersion, miniApp.UriMaker?.metadataVersionUrl)

        if (currentMockVersion != remoteMockVersion) {
            Services.Log.debug(TAG, "Downloading mock metadata for '$metadataApiMockName'")
            val zipDownloaded = miniApp.files.downloadCompressedMockMetadata(metadataApiMockName)
            val zipFile = miniApp.files.compressedMockMetadata

            // The stored version is left unchanged here, so the next load tries the download
            // again.
            if (!zipDownloaded || zipFile == null) {
                Services.Log.error(TAG, "Mock metadata download failed for '$metadataApiMockName'")
                return
            }

            val extracted = extractMockMetadata(mockApplication, zipFile)

            // The zip is deleted whether or not extraction worked. The version is stored only on
            // success, so a failed extraction is retried on the next load.
            miniApp.files.deleteCompressedMockMetadata()

            if (extracted) {
                miniApp.preferences.extractedMockVersion = remoteMockVersion
            } else {
                Services.Log.error(TAG, "Mock metadata extraction failed for '$metadataApiMockName'")
                return
            }
        }

        val loadResult = SuperAppMockLoader(mockApplication, miniApp)
            .loadApplication(ContextImpl(context), context, null, null)

        //Mock metadata loading failed, remove it and its stored version, so the next load downloads it again.
        if (loadResult.code != LoadResult.RESULT_OK) {
            miniApp.files.deleteExtracted(metadataApiMockName)
            miniApp.preferences.extractedMockVersion = 0
            Services.Log.error(TAG, "Mock metadata loading failed with result code '${loadResult.code}'")
            return
        }

        // While Services.SuperApps.api is still null this ?. call does nothing, so the mock takes
        // effect only once an API has been installed, for example by SuperAppApiLoadStep.
        Services.SuperApps.api?.setMock(SuperAppsApiMock(metadataEoMockKey, metadataApiMockName, mockApplication))
    }

    private fun getSuperAppApiMockFileObject(): INodeObject? {

        // The file name is the lowercase app entry plus .superappmock, e.g. entry Main gives
        // main.superappmock.
        val mockFileName = "${miniApp.appEntry?.lowercase()}.$FILE_MOCK_API"

        return MetadataLoader.getDefinition(context, mockFileName, miniApp, true)
    }

    /**
     * Returns true only when the zip exists and unzips without an IOException. use closes the
     * stream on both the normal path and the early return.
     */
    private fun extractMockMetadata(mockApp: GenexusApplication, mockMetadata: File?): Boolean {

        // A null file is treated the same as a file that does not exist.
        if (mockMetadata?.exists() != true) return false

        FileInputStream(mockMetadata).use { inputZip ->

            try {
                SuperAppMockZipHelper(context, mockApp, miniApp).unzip(inputZip)
            } catch (e: IOException) {
                Services.Log.error(TAG, "Mock metadata file for '${mockApp.appEntry}' not found", e)
                return false
            }
        }

        return true
    }

}
