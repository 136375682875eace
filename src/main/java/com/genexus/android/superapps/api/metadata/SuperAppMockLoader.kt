/*
 * Loads an application's metadata from a mini app's bundled files. It does this by subclassing the
 * application loader and binding its hooks to one MiniApp held for the loader's lifetime.
 * loadApplication drives the sequence: main object properties, then metadata, then main
 * initialization, then it reports success. The overridden hooks supply the ordered list of mock
 * load steps, look up properties files by a name built from the app entry, and hand out a
 * MockMetadataFile tied to the same mini app.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.ApplicationLoader
import com.genexus.android.core.base.metadata.loader.LoadResult
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.api.metadata.steps.AttributesMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.DeepLinksMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.DomainsMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.EntitiesMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.PatternInstancesMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.PatternSettingsMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.ProceduresMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.ResourcesMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.SDTsMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.ServerInfoMockLoadStep
import com.genexus.android.superapps.api.metadata.steps.ThemesMockLoadStep

class SuperAppMockLoader(private val mockApp: GenexusApplication, private val miniApp: MiniApp) : ApplicationLoader(mockApp) {

    /**
     * Order matters: main object properties are loaded before the metadata, and initializeMain
     * runs only after both. The body has no failure branch of its own and returns RESULT_OK, so
     * any exception from the three calls propagates to the caller.
     */
    override fun loadApplication(): LoadResult {
        loadMainObjectProperties(appContext, mockApp)
        loadMetadata(appContext, mockApp)
        initializeMain()
        return LoadResult.result(LoadResult.RESULT_OK)
    }

    /**
     * A fresh mutable list is built on each call, with steps in this fixed order. The attribute,
     * SDT and procedure steps receive only the metadata file and application. The entity and
     * pattern instance steps receive the metadata file and the mini app. The rest receive the mini
     * app but no metadata file.
     */
    override fun getMetadataLoadSteps(context: Context, application: GenexusApplication, metadataFile: MetadataFile): MutableList<MetadataLoadStep> {
        // All steps read their data from the mini app files instead of the regular metadata.
        return mutableListOf(
            ServerInfoMockLoadStep(context, application, miniApp),
            PatternSettingsMockLoadStep(context, application, miniApp),
            ThemesMockLoadStep(context, application, miniApp),
            ResourcesMockLoadStep(context, application, miniApp),
            DomainsMockLoadStep(context, application, miniApp),
            AttributesMockLoadStep(metadataFile, application),
            SDTsMockLoadStep(metadataFile, application),
            EntitiesMockLoadStep(context, metadataFile, application, miniApp),
            PatternInstancesMockLoadStep(context, metadataFile, application, miniApp),
            ProceduresMockLoadStep(metadataFile, application),
            DeepLinksMockLoadStep(context, application, miniApp),
            SuperAppApiForMockLoadStep(context, application, miniApp),
        )
    }

    override fun getPropertiesFileObject(context: Context, application: GenexusApplication, key: String): INodeObject? {
        // File name is the app entry, followed by its lowercase form and the key.
        val dataFile = application.appEntry + application.appEntry?.lowercase() + key
        // Example: with appEntry "Main" and key "_props", the lookup name is "Mainmain_props".
        // That name is looked up in the mini app's file set, and the result goes to
        // getLocalFileDefinition with false as its second argument.
        val file = miniApp.files[dataFile]
        return MetadataLoader.getLocalFileDefinition(file, false)
    }

    override fun getMetadataFile(context: Context, application: GenexusApplication): MetadataFile {
        // Each call creates a new MockMetadataFile that shares this loader's mini app.
        return MockMetadataFile(context, application, miniApp)
    }
}
