/*
 * Loads a mini app's deep link metadata from its mock definition rather than the regular source.
 * It does this by overriding the hook that DeepLinksLoadStep calls to get the deep link file
 * object.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.steps.DeepLinksLoadStep
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

class DeepLinksMockLoadStep(
    context: Context,
    application: GenexusApplication,
    private val miniApp: MiniApp
) : DeepLinksLoadStep(context, application) {

    override fun getDeepLinkFileObject(
        context: Context,
        application: GenexusApplication,
        data: String
    ): INodeObject? {
        // Passes true as the last flag, and this is the only mock step here that does so. A null
        // result is handed back to the base step unchanged.
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, application, true)
    }
}
