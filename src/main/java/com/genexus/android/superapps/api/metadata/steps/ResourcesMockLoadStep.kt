/*
 * Loads a mini app's image and language resources from its mock definitions. Both file objects are
 * fetched through one shared private helper. Both parsing loaders are swapped for mock versions
 * tied to the same miniApp. ResourcesLoadStep still decides when each hook is called and what is
 * done with its result.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.ImagesMetadataLoader
import com.genexus.android.core.base.metadata.loader.LanguagesMetadataLoader
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.steps.ResourcesLoadStep
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.api.metadata.loader.ImagesMockMetadataLoader
import com.genexus.android.superapps.api.metadata.loader.LanguagesMockMetadataLoader

class ResourcesMockLoadStep(
    context: Context,
    application: GenexusApplication,
    private val miniApp: MiniApp
) : ResourcesLoadStep(context, application) {

    /**
     * Images and languages take the same path. Only the data string passed by the base step picks
     * which definition is read.
     */
    override fun getImagesObjectFile(
        context: Context,
        app: GenexusApplication,
        data: String
    ): INodeObject? {
        return getMockObjectFile(app, data)
    }

    override fun getLanguagesObjectFile(
        context: Context,
        app: GenexusApplication,
        data: String
    ): INodeObject? {
        return getMockObjectFile(app, data)
    }

    /**
     * Holds the one mock lookup used by both resource hooks, with the last flag always false. A
     * null result means no definition was found and is returned unchanged.
     */
    private fun getMockObjectFile(app: GenexusApplication, data: String): INodeObject? {
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, app, false)
    }

    override fun getImagesLoader(
        context: Context,
        app: GenexusApplication
    ): ImagesMetadataLoader {
        // A new images loader is created on each call with this step's miniApp.
        return ImagesMockMetadataLoader(context, app, miniApp)
    }

    override fun getLanguagesLoader(
        context: Context,
        app: GenexusApplication
    ): LanguagesMetadataLoader {
        // A new languages loader is created on each call with this step's miniApp.
        return LanguagesMockMetadataLoader(context, app, miniApp)
    }
}
