/*
 * Loads a mini app's themes from its mock definitions. The themes list object is fetched from the
 * mini app, and each named theme is read from its own mock file and then parsed with
 * MetadataParser. The steps run in a fixed order: lookup by file name, a null check, then parsing.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.metadata.loader.MetadataParser
import com.genexus.android.core.base.metadata.loader.steps.ThemesLoadStep
import com.genexus.android.core.base.metadata.theme.ThemeDefinition
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

class ThemesMockLoadStep(
    context: Context,
    application: GenexusApplication,
    private val miniApp: MiniApp
) : ThemesLoadStep(context, application) {

    override fun getThemesFileObject(
        context: Context,
        application: GenexusApplication,
        data: String
    ): INodeObject? {
        return MetadataLoader.getSuperAppMockDefinition(data, miniApp, application, false)
    }

    override fun readTheme(
        context: Context,
        application: GenexusApplication,
        name: String,
        isDesignSystem: Boolean
    ): ThemeDefinition? {
        // The file name is built from the lowercased theme name. For example, "Carmine" becomes
        // "carmine.theme", so names that differ only in case resolve to the same file.
        val themeFileName = "${name.lowercase()}.theme"
        val themeFileObject = MetadataLoader.getSuperAppMockDefinition(
            themeFileName,
            miniApp,
            application,
            false
        )
        // A missing theme file returns null instead of parsing, so readOneTheme is never given a
        // null object.
        if (themeFileObject == null) {
            return null
        }
        // The original, non-lowercased name is passed to the parser, so the theme keeps its given
        // casing while only the file lookup is lowercased.
        return MetadataParser.readOneTheme(
            context,
            name,
            themeFileObject,
            application,
            isDesignSystem
        )
    }
}
