/*
 * Gets the app id file object for ServerInfoLoadStep from a mini app's mock definition instead of
 * the regular source. The base step's handling of that object stays the same.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.steps.ServerInfoLoadStep
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

class ServerInfoMockLoadStep(
    context: Context,
    application: GenexusApplication,
    private val miniApp: MiniApp
) : ServerInfoLoadStep(context, application) {

    override fun getAppIdFileObject(
        context: Context,
        application: GenexusApplication,
        data: String
    ): INodeObject? {
        // Uses the same lookup as the other mock steps with the last flag false. A null result
        // goes back to the base step.
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, application, false)
    }

}
