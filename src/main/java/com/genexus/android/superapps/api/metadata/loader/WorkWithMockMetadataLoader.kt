/*
 * Work-with metadata loader that reads work-with definitions from a mini app's files. The single
 * override hands every lookup to getSuperAppMockDefinition together with the stored mini app.
 */
package com.genexus.android.superapps.api.metadata.loader

import android.content.Context

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.WorkWithMetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

internal class WorkWithMockMetadataLoader(context: Context, application: GenexusApplication, private val miniApp: MiniApp): WorkWithMetadataLoader(context, application) {

    override fun getWorkWithFileObject(
        context: Context,
        application: GenexusApplication,
        data: String
    ): INodeObject? {
        // The name in data is forwarded unchanged, with false always passed as the last argument
        // of the mock lookup.
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, application, false)
    }
}
