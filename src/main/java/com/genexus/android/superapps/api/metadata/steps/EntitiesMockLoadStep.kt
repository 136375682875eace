/*
 * Loads a mini app's entity metadata from its mock definition. Two steps of EntitiesLoadStep are
 * swapped out: where the entities file object comes from, and which pattern loader reads the
 * entity definitions. Both use the same miniApp, so entities and their pattern data come from one
 * mini app.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.PatternLoader
import com.genexus.android.core.base.metadata.loader.steps.EntitiesLoadStep
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.api.metadata.loader.EntityDefinitionMockMetadataLoader

class EntitiesMockLoadStep(
    context: Context,
    metadataFile: MetadataFile,
    application: GenexusApplication,
    private val miniApp: MiniApp
) : EntitiesLoadStep(context, metadataFile, application) {

    override fun getEntitiesFileObject(
        context: Context,
        application: GenexusApplication,
        data: String
    ): INodeObject? {
        // Reads the entities file object from the mini app's mock definition, passing false as the
        // last flag; null is returned unchanged.
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, application, false)
    }

    override fun getPatternLoader(
        context: Context,
        application: GenexusApplication
    ): PatternLoader {
        // Each call builds a new EntityDefinitionMockMetadataLoader bound to this step's miniApp
        // instead of the base step's loader.
        return EntityDefinitionMockMetadataLoader(context, application, miniApp)
    }
}
