// Stand-in for the host framework's work-with settings loader.
package com.genexus.android.core.base.metadata.settings

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject

open class WorkWithSettingsLoader(private val context: Context?, private val application: GenexusApplication?) {
    open fun getWWSettingsFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, true)

    fun load() {
        val context = context ?: return
        val application = application ?: return
        getWWSettingsFileObject(context, application, "wwsettings.json")?.let { application.definition.put("settings", "workwith", it) }
    }
}
