// Stand-in for the host framework's application loader and metadata loaders. The loader reads the application's
// properties and main metadata file, then runs the load steps; each step and loader reads its JSON files through
// an overridable method and keeps what it read in the application's definition.
package com.genexus.android.core.base.metadata.loader

import android.content.Context
import com.genexus.android.ContextImpl
import com.genexus.android.core.base.metadata.ActionDefinition
import com.genexus.android.core.base.metadata.ApplicationDefinition
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.ViewDefinition
import com.genexus.android.core.base.metadata.loader.steps.AttributesLoadStep
import com.genexus.android.core.base.metadata.loader.steps.DeepLinksLoadStep
import com.genexus.android.core.base.metadata.loader.steps.DomainsLoadStep
import com.genexus.android.core.base.metadata.loader.steps.EntitiesLoadStep
import com.genexus.android.core.base.metadata.loader.steps.PatternInstancesLoadStep
import com.genexus.android.core.base.metadata.loader.steps.PatternSettingsLoadStep
import com.genexus.android.core.base.metadata.loader.steps.ProceduresLoadStep
import com.genexus.android.core.base.metadata.loader.steps.ResourcesLoadStep
import com.genexus.android.core.base.metadata.loader.steps.SDTsLoadStep
import com.genexus.android.core.base.metadata.loader.steps.ServerInfoLoadStep
import com.genexus.android.core.base.metadata.loader.steps.ThemesLoadStep
import com.genexus.android.core.base.metadata.theme.ThemeDefinition
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.init.IStartupLoader

interface MetadataLoadStep {
    fun load()
}

class LoadResult private constructor(val code: Int) {
    companion object {
        const val RESULT_OK = 0
        const val RESULT_INVALID_METADATA = 1

        @JvmStatic
        fun result(code: Int) = LoadResult(code)
    }
}

class SyncManager {
    interface Listener
}

/** The main metadata file of an application: <entry>.gxapp. */
open class MetadataFile(val context: Context, val application: GenexusApplication) {
    open fun getFileObject(context: Context, application: GenexusApplication): INodeObject? =
        MetadataLoader.getDefinition(context, application.appEntry.lowercase() + ".gxapp", application, false)

    fun getFileObject(): INodeObject? = getFileObject(context, application)
}

open class ApplicationLoader(protected val application: GenexusApplication) : IStartupLoader {
    protected lateinit var appContext: Context

    override fun loadApplication(gxContext: ContextImpl, context: Context, syncListener: SyncManager.Listener?, metadataListener: IStartupLoader.MetadataListener?): LoadResult {
        appContext = context
        val result = loadApplication()
        return if (result.code == LoadResult.RESULT_OK && !isMetadataValid()) LoadResult.result(LoadResult.RESULT_INVALID_METADATA) else result
    }

    protected open fun isMetadataValid(): Boolean = true

    protected open fun loadApplication(): LoadResult {
        loadMainObjectProperties(appContext, application)
        loadMetadata(appContext, application)
        initializeMain()
        return LoadResult.result(LoadResult.RESULT_OK)
    }

    protected fun loadMainObjectProperties(context: Context, application: GenexusApplication) {
        application.properties = getPropertiesFileObject(context, application, ".properties")
    }

    protected fun loadMetadata(context: Context, application: GenexusApplication) {
        getMetadataLoadSteps(context, application, getMetadataFile(context, application)).forEach { it.load() }
    }

    protected fun initializeMain() {
        application.definition.isLoaded = true
    }

    protected open fun getMetadataLoadSteps(context: Context, application: GenexusApplication, metadataFile: MetadataFile): MutableList<MetadataLoadStep> =
        mutableListOf(
            ServerInfoLoadStep(context, application),
            PatternSettingsLoadStep(context, application, true),
            ThemesLoadStep(context, application),
            ResourcesLoadStep(context, application),
            DomainsLoadStep(context, application),
            AttributesLoadStep(metadataFile, application),
            SDTsLoadStep(metadataFile, application),
            EntitiesLoadStep(context, metadataFile, application),
            PatternInstancesLoadStep(context, metadataFile, application),
            ProceduresLoadStep(metadataFile, application),
            DeepLinksLoadStep(context, application),
        )

    protected open fun getPropertiesFileObject(context: Context, application: GenexusApplication, key: String): INodeObject? =
        MetadataLoader.getDefinition(context, application.appEntry.lowercase() + key, application, true)

    protected open fun getMetadataFile(context: Context, application: GenexusApplication): MetadataFile = MetadataFile(context, application)
}

/** Loads one object definition by name and keeps it in the application's definition. */
abstract class PatternLoader(protected val context: Context, protected val application: GenexusApplication) {
    protected abstract fun readObject(name: String): INodeObject?
    protected abstract fun keep(name: String, node: INodeObject)

    fun load(name: String) {
        readObject(name)?.let { keep(name, it) }
    }
}

open class EntityDefinitionLoader(context: Context, application: GenexusApplication) : PatternLoader(context, application) {
    open fun getBCFileObject(context: Context, application: GenexusApplication, data: String, optional: Boolean): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, optional)

    override fun readObject(name: String) = getBCFileObject(context, application, name.lowercase() + ".bc", false)
    override fun keep(name: String, node: INodeObject) = application.definition.put("bc", name, node)
}

open class DashboardMetadataLoader(context: Context, application: GenexusApplication) : PatternLoader(context, application) {
    open fun getDashboardFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, false)

    override fun readObject(name: String) = getDashboardFileObject(context, application, name.lowercase() + ".dashboard")
    override fun keep(name: String, node: INodeObject) = application.definition.put(ApplicationDefinition.KIND_VIEW, name, ViewDefinition(name, node))
}

open class WorkWithMetadataLoader(context: Context, application: GenexusApplication) : PatternLoader(context, application) {
    open fun getWorkWithFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, false)

    override fun readObject(name: String) = getWorkWithFileObject(context, application, name.lowercase() + ".ww")
    override fun keep(name: String, node: INodeObject) = application.definition.put(ApplicationDefinition.KIND_VIEW, name, ViewDefinition(name, node))

    companion object {
        @JvmStatic
        fun readAction(parent: Any?, node: INodeObject): ActionDefinition = ActionDefinition(node)
    }
}

open class ImagesMetadataLoader(context: Context, application: GenexusApplication) : PatternLoader(context, application) {
    open fun getResourcesFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, false)

    override fun readObject(name: String) = getResourcesFileObject(context, application, name.lowercase() + ".images")
    override fun keep(name: String, node: INodeObject) = application.definition.put("images", name, node)
}

open class LanguagesMetadataLoader(context: Context, application: GenexusApplication) : PatternLoader(context, application) {
    open fun getLanguageFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, false)

    override fun readObject(name: String) = getLanguageFileObject(context, application, name.lowercase() + ".language")
    override fun keep(name: String, node: INodeObject) = application.definition.put("language", name, node)
}

object MetadataParser {
    @JvmStatic
    fun readOneTheme(context: Context, name: String, node: INodeObject, application: GenexusApplication, isDesignSystem: Boolean) =
        ThemeDefinition(name, isDesignSystem, node)
}
