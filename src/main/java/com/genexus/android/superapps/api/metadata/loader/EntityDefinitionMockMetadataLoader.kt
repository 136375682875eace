/*
 * Entity definition loader that resolves business component definitions from a mini app's files by
 * delegating each lookup to getSuperAppMockDefinition together with the stored mini app.
 */
package com.genexus.android.superapps.api.metadata.loader

import android.content.Context

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.EntityDefinitionLoader
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

internal class EntityDefinitionMockMetadataLoader (context: Context, application: GenexusApplication, private val miniApp: MiniApp): EntityDefinitionLoader (context, application) {

    override fun getBCFileObject(
        context: Context,
        application: GenexusApplication,
        data: String,
        optional: Boolean
    ): INodeObject? {
        // Unlike the sibling mock loaders, which always pass false, this one forwards the caller's
        // optional flag, so that setting reaches the mock lookup unchanged.
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, application, optional)
    }
}
