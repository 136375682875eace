/*
 * Loads a mini app's domain metadata from its mock definition, and keeps the rest of
 * DomainsLoadStep's processing of the returned file object. The miniApp held by the class picks
 * which mock definition is read.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.steps.DomainsLoadStep
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

class DomainsMockLoadStep(
    context: Context,
    application: GenexusApplication,
    private val miniApp: MiniApp
) : DomainsLoadStep(context, application) {
    override fun getDomainsFileObject(
        context: Context,
        application: GenexusApplication,
        data: String
    ): INodeObject? {
        // The data string names the definition to fetch for this mini app. A null result goes
        // straight back to the base step.
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, application, false)
    }
}
