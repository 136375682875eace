package com.genexus.android.miniapps.nativ3

import android.content.Context
import com.genexus.android.core.common.ZipHelper
import com.genexus.android.core.superapps.MiniApp
import java.io.FileOutputStream

/**
 * Handles unzipping mini app files, storing each entry in the file the mini app maps its name to.
 */
internal class MiniAppZipHelper(context: Context, private val miniApp: MiniApp) : ZipHelper(context, miniApp) {

    /**
     * Each entry is written to the file the mini app maps its name to, not to a path built from
     * the entry name.
     */
    override fun getOutputStream(fileName: String): FileOutputStream =
            FileOutputStream(miniApp.files[fileName])
}
