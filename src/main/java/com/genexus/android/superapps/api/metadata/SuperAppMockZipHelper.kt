/*
 * Writes extracted zip entries into the mini app's version directory, and refuses any entry whose
 * resolved path falls outside that directory.
 */
package com.genexus.android.superapps.api.metadata

import android.content.Context

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.common.ZipHelper
import com.genexus.android.core.superapps.MiniApp

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class SuperAppMockZipHelper(context: Context?, mockApp: GenexusApplication?, private val miniApp: MiniApp) : ZipHelper(context, mockApp) {

    override fun getOutputStream(fileName: String): FileOutputStream {
        val outputDirectory = miniApp.files.versionDirectory
        val outputFile = File(outputDirectory, fileName)

        // Both paths are canonicalized, so ".." segments and symbolic links are resolved before
        // the comparison, and startsWith compares whole path components. An entry named "../x"
        // therefore fails the check and raises IOException before any stream is opened.
        val baseDirectory = File(outputDirectory, ".").canonicalFile
        if (!outputFile.canonicalFile.startsWith(baseDirectory))
            throw IOException("Entry is outside of the target directory: $fileName")

        return FileOutputStream(outputFile)
    }
}
