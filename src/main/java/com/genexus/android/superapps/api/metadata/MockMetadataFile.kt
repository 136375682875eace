/*
 * Replaces how MetadataFile obtains its file object for an application. The entry is looked up by
 * name among the given mini app's files and then parsed by MetadataLoader.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

class MockMetadataFile(context: Context,
                       application: GenexusApplication,
                       private val miniApp: MiniApp) : MetadataFile(context, application) {

    override fun getFileObject(context: Context, application: GenexusApplication): INodeObject? {

        // The name repeats the app entry, first as is and then in lowercase, e.g. an entry Main
        // gives Mainmain.gxapp.
        val fileName = "${application.appEntry}${application.appEntry?.lowercase()}.gxapp"
        val resourceFile = miniApp.files[fileName]

        return MetadataLoader.getLocalFileDefinition(resourceFile, false)
    }
}
