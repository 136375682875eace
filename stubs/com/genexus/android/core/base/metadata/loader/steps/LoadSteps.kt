// Stand-in for the host framework's metadata load steps. Each reads its JSON files through an overridable method
// and keeps what it read in the application's definition.
package com.genexus.android.core.base.metadata.loader.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.DashboardMetadataLoader
import com.genexus.android.core.base.metadata.loader.EntityDefinitionLoader
import com.genexus.android.core.base.metadata.loader.ImagesMetadataLoader
import com.genexus.android.core.base.metadata.loader.LanguagesMetadataLoader
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.MetadataParser
import com.genexus.android.core.base.metadata.loader.PatternLoader
import com.genexus.android.core.base.metadata.loader.WorkWithMetadataLoader
import com.genexus.android.core.base.metadata.settings.WorkWithSettingsLoader
import com.genexus.android.core.base.metadata.theme.ThemeDefinition
import com.genexus.android.core.base.serialization.INodeObject

private fun GenexusApplication.keepAll(kind: String, node: INodeObject?, collection: String) {
    node?.optCollection(collection)?.forEach { item -> item.optString("@name")?.let { definition.put(kind, it, item) } }
}

private fun INodeObject?.names(collection: String): List<String> = this?.optCollection(collection)?.mapNotNull { it.optString("@name") } ?: emptyList()

/** Reads a collection of the main metadata file (<entry>.gxapp). */
abstract class MainFileLoadStep(private val metadataFile: MetadataFile, protected val application: GenexusApplication, private val kind: String, private val collection: String) : MetadataLoadStep {
    override fun load() = application.keepAll(kind, metadataFile.getFileObject(), collection)
}

open class AttributesLoadStep(metadataFile: MetadataFile, application: GenexusApplication) : MainFileLoadStep(metadataFile, application, "attribute", "Attributes")

open class SDTsLoadStep(metadataFile: MetadataFile, application: GenexusApplication) : MainFileLoadStep(metadataFile, application, "sdt", "SDTs")

open class ProceduresLoadStep(metadataFile: MetadataFile, application: GenexusApplication) : MainFileLoadStep(metadataFile, application, "procedure", "Procedures")

open class ServerInfoLoadStep(private val context: Context, private val application: GenexusApplication) : MetadataLoadStep {
    open fun getAppIdFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, true)

    override fun load() {
        getAppIdFileObject(context, application, "appid.json")?.let { application.definition.put("serverinfo", "appid", it) }
    }
}

open class PatternSettingsLoadStep(private val context: Context, private val application: GenexusApplication, private val loadWorkWith: Boolean) : MetadataLoadStep {
    open fun getWWSettingsLoader(context: Context, application: GenexusApplication) = WorkWithSettingsLoader(context, application)

    override fun load() = getWWSettingsLoader(context, application).load()
}

/** themes.json lists the themes ("@name", "@designSystem"); each is read from <name>.theme. */
open class ThemesLoadStep(private val context: Context, private val application: GenexusApplication) : MetadataLoadStep {
    open fun getThemesFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, true)

    open fun readTheme(context: Context, application: GenexusApplication, name: String, isDesignSystem: Boolean): ThemeDefinition? =
        MetadataLoader.getDefinition(context, name.lowercase() + ".theme", application)?.let { MetadataParser.readOneTheme(context, name, it, application, isDesignSystem) }

    override fun load() {
        getThemesFileObject(context, application, "themes.json")?.optCollection("themes")?.forEach { theme ->
            val name = theme.optString("@name") ?: return@forEach
            readTheme(context, application, name, theme.optString("@designSystem") == "true")?.let { application.definition.put("theme", name, it) }
        }
    }
}

/** images.json and languages.json list the image sets and languages, each read by its loader. */
open class ResourcesLoadStep(private val context: Context, private val application: GenexusApplication) : MetadataLoadStep {
    open fun getImagesObjectFile(context: Context, app: GenexusApplication, data: String): INodeObject? = MetadataLoader.getDefinition(context, data, app, true)
    open fun getLanguagesObjectFile(context: Context, app: GenexusApplication, data: String): INodeObject? = MetadataLoader.getDefinition(context, data, app, true)
    open fun getImagesLoader(context: Context, app: GenexusApplication) = ImagesMetadataLoader(context, app)
    open fun getLanguagesLoader(context: Context, app: GenexusApplication) = LanguagesMetadataLoader(context, app)

    override fun load() {
        val images = getImagesLoader(context, application)
        getImagesObjectFile(context, application, "images.json").names("images").forEach { images.load(it) }
        val languages = getLanguagesLoader(context, application)
        getLanguagesObjectFile(context, application, "languages.json").names("languages").forEach { languages.load(it) }
    }
}

open class DomainsLoadStep(private val context: Context, private val application: GenexusApplication) : MetadataLoadStep {
    open fun getDomainsFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, true)

    override fun load() = application.keepAll("domain", getDomainsFileObject(context, application, "domains.json"), "domains")
}

open class DeepLinksLoadStep(private val context: Context, private val application: GenexusApplication) : MetadataLoadStep {
    open fun getDeepLinkFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, true)

    override fun load() = application.keepAll("deeplink", getDeepLinkFileObject(context, application, "deeplinks.json"), "deeplinks")
}

/** entities.json lists the business components, each read by the pattern loader. */
open class EntitiesLoadStep(private val context: Context, metadataFile: MetadataFile, private val application: GenexusApplication) : MetadataLoadStep {
    open fun getEntitiesFileObject(context: Context, application: GenexusApplication, data: String): INodeObject? =
        MetadataLoader.getDefinition(context, data, application, true)

    open fun getPatternLoader(context: Context, application: GenexusApplication): PatternLoader = EntityDefinitionLoader(context, application)

    override fun load() {
        val loader = getPatternLoader(context, application)
        getEntitiesFileObject(context, application, "entities.json").names("entities").forEach { loader.load(it) }
    }
}

/** The main metadata file's "Instances" ("@name", "@pattern": Dashboard or WorkWith), each read by its loader. */
open class PatternInstancesLoadStep(private val context: Context, private val metadataFile: MetadataFile, private val application: GenexusApplication) : MetadataLoadStep {
    open fun getDashboardLoader(context: Context, application: GenexusApplication) = DashboardMetadataLoader(context, application)
    open fun getWorkWithLoader(context: Context, application: GenexusApplication) = WorkWithMetadataLoader(context, application)

    override fun load() {
        metadataFile.getFileObject()?.optCollection("Instances")?.forEach { instance ->
            val name = instance.optString("@name") ?: return@forEach
            val loader = if (instance.optString("@pattern") == "Dashboard") getDashboardLoader(context, application) else getWorkWithLoader(context, application)
            loader.load(name)
        }
    }
}
