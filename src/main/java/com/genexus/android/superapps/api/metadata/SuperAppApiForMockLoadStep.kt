/*
 * Loads the super app API of a mock application by reusing all of SuperAppApiLoadStep's parsing.
 * It changes only where the superapp.api file comes from: MetadataLoader's mock definition for the
 * mini app and mock application.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

class SuperAppApiForMockLoadStep(
    context: Context,
    private val mockApp: GenexusApplication,
    private val miniApp: MiniApp) : SuperAppApiLoadStep(miniApp, context) {

    companion object {
        private const val FILE_SUPERAPP_API = "superapp.api"
    }

    /**
     * The inherited load calls this first, and a null result ends that load without installing any
     * API.
     */
    override fun getSuperAppApiFileObject(): INodeObject? {

        return MetadataLoader
            .getSuperAppMockDefinition(FILE_SUPERAPP_API, miniApp, mockApp, false)
    }
}
