/*
 * Downloads and checks a mini app's compressed metadata so it can be launched, and reports true or
 * a LoadError through the Task it runs in. download runs its steps in order: a shortcut for
 * versions already present, the metadata download, the optional signature check, the configuration
 * check, the optional dependency install and, last, saving the mini app's preferences. Each
 * failing step reports its own LoadError and stops. Null loading options fall back to the defaults
 * set in the fields, and the Builder supplies those options.
 */
package com.genexus.android.superapps.tasks

import android.content.Context
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task
import com.genexus.android.superapps.security.SignatureVerifier

internal class DownloadTask(
    private val context: Context,
    loadingOptions: LoadingOptions
) : Task<Boolean, LoadError>("MiniAppDownloading") {

    /**
     * Null options mean web mini apps are allowed, signatures are checked and dependencies are
     * not.
     */
    private val allowWebMiniApps: Boolean = loadingOptions.allowWebMiniApps ?: true
    private val checkSignature: Boolean = loadingOptions.checkSignature ?: true
    private val checkDependencies: Boolean = loadingOptions.checkDependencies ?: false
    private var app: MiniApp? = null

    /**
     * Finishes the task once the dependency install started in download completes: failure becomes
     * DYNAMIC_DEPENDENCIES and success becomes true.
     */
    private val installationCallback = object : OnModuleInstallationCallback {
        override fun onModuleInstallationFailed(modules: MutableList<String>) {
            this@DownloadTask.onFailure(LoadError.DYNAMIC_DEPENDENCIES)
        }

        override fun onModuleInstallationSuccessful(modules: MutableList<String>) {
            this@DownloadTask.onSuccess(true)
        }
    }

    /**
     * Returns this task so callers can attach success and failure listeners, as LoadTask does.
     */
    fun download(miniApp: MiniApp): Task<Boolean, LoadError> {
        execute {
            app = miniApp

            // A version that is already installed or downloaded is not fetched or checked again;
            // its local compressed metadata, if there is one, is attached to the mini app before
            // success is reported.
            if (miniApp.isCurrentVersionInstalled || miniApp.isCurrentVersionDownloaded) {
                val compressedFile = miniApp.files.compressedMetadataLocalFile
                compressedFile?.also { miniApp.files.compressedMetadata = it }
                onSuccess(true)
                return@execute
            }

            val downloaded = miniApp.files.downloadCompressedMetadata()

            if (!downloaded) {
                Services.Log.error(TAG, "MiniApp '${miniApp.appEntry}' metadata download failed.")
                onFailure(LoadError.DOWNLOAD)
                return@execute
            }

            // check signature
            if (!checkSignature) {
                Services.Log.warning(TAG, "MiniApp '${miniApp.appEntry}' signature verification process not run before loading")
            } else {
                val verifier = SignatureVerifier(context)
                val signatureValid = miniApp.signing.isSignatureValid(verifier)

                if (!signatureValid) {
                    Services.Log.error(TAG, "MiniApp '${miniApp.appEntry}' signature verification failed.")
                    miniApp.files.deleteCompressedMetadata()
                    onFailure(LoadError.SIGNATURE)
                    return@execute
                }
            }

            // check configuration
            if (!isValid(miniApp)) {
                Services.Log.error(TAG, "MiniApp '$miniApp' information is not valid.")
                onFailure(LoadError.INFORMATION)
                return@execute
            }

            // check dependencies
            if (checkDependencies && !miniApp.dependencies.areMet()) {
                // install missing dependencies
                miniApp.dependencies.installMissing(installationCallback)
                return@execute
                //TODO instead of returning, we could check non-missing dependencies at this point
            }

            // set MiniApp information
            miniApp.preferences.saveName()
            miniApp.preferences.saveEntry()
            miniApp.preferences.saveServicesUrl()
            miniApp.preferences.updateDownloadedVersion()

            onSuccess(true)
        }

        return this
    }

    /**
     * Requires id and metadataRemoteUrl, the signature when signatures are checked, appEntry and
     * apiUri for Native apps, and a positive version; a Web mini app also needs allowWebMiniApps.
     * For example, a Web app with version 3 and allowWebMiniApps false returns false, which
     * download reports as INFORMATION.
     */
    private fun isValid(miniApp: MiniApp): Boolean {
        val parameters = mutableListOf<String>()
        parameters.add(miniApp.id)
        parameters.add(miniApp.metadataRemoteUrl)

        if (checkSignature) {
            parameters.add(miniApp.signature)
        }

        if (miniApp.type == MiniApp.Type.Native) {
            parameters.add(miniApp.appEntry)
            parameters.add(miniApp.apiUri)
        }

        // all required parameters are not null/empty
        return check(parameters) && (miniApp.version > 0) && (allowWebMiniApps || miniApp.type != MiniApp.Type.Web)
    }

    /**
     * Returns false at the first null or empty value, and true for an empty list.
     */
    private fun check(parameters: MutableList<String>): Boolean {
        for (value in parameters) {
            if (value.isNullOrEmpty()) return false
        }
        return true
    }

    open class Builder(context: Context) : BaseBuilder<DownloadTask>(context) {
        override fun build(): DownloadTask {
            return DownloadTask(context, loadingOptions)
        }
    }

    companion object {
        private const val TAG = "MiniAppDownloading"
    }
}
