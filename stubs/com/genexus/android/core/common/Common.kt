// Stand-in for the host framework's common helpers.
package com.genexus.android.core.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.genexus.android.core.base.metadata.GenexusApplication
import java.io.FileOutputStream
import java.io.InputStream
import java.io.Serializable
import java.util.zip.ZipInputStream

object HttpHeaders {
    @JvmStatic
    fun getSecurityHeaders(scheme: String, token: String?): HashMap<String, String> = hashMapOf("Authorization" to "$scheme $token")
}

object IntentHelper {
    @JvmStatic
    fun <T : Serializable> getSerializableExtra(intent: Intent, name: String, clazz: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra(name, clazz)
        else @Suppress("DEPRECATION") clazz.cast(intent.getSerializableExtra(name))
}

object ActivityApi34Helper {
    @JvmStatic
    fun overrideOpenActivityTransition(activity: Activity?, enterAnim: Int, exitAnim: Int) {
        if (Build.VERSION.SDK_INT >= 34) activity?.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, enterAnim, exitAnim)
        else @Suppress("DEPRECATION") activity?.overridePendingTransition(enterAnim, exitAnim)
    }

    @JvmStatic
    fun overrideCloseActivityTransition(activity: Activity?, enterAnim: Int, exitAnim: Int) {
        if (Build.VERSION.SDK_INT >= 34) activity?.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, enterAnim, exitAnim)
        else @Suppress("DEPRECATION") activity?.overridePendingTransition(enterAnim, exitAnim)
    }
}

/** Extracts a zip, writing each file entry to the stream that getOutputStream gives for its name. */
abstract class ZipHelper(protected val context: Context?, protected val application: GenexusApplication?) {
    protected abstract fun getOutputStream(fileName: String): FileOutputStream

    fun unzip(input: InputStream) {
        ZipInputStream(input).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                getOutputStream(entry.name).use { zip.copyTo(it) }
            }
        }
    }
}
