/*
 * Launches a mini app, downloading it first when it is not ready, and reports true or a LoadError
 * through the Task it runs in. load either calls launch directly or chains a DownloadTask built
 * from the same loading options, forwarding its failure and launching on its success. launch can
 * check an access token against a remote URL, then registers a one-shot lifecycle listener,
 * initializes dependencies for Native apps when enabled and starts the mini app's activity. Null
 * loading options fall back to the defaults in the fields.
 */
package com.genexus.android.superapps.tasks

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.HttpHeaders
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.OnFailureListener
import com.genexus.android.core.tasking.OnSuccessListener
import com.genexus.android.core.tasking.Task
import com.genexus.android.miniapps.base.MiniAppIntentFactory
import com.genexus.android.superapps.configuration.MiniAppInvalidator
import org.json.JSONObject
import java.io.IOException

internal class LoadTask private constructor(
    private val context: Context,
    private val loadingOptions: LoadingOptions
) : Task<Boolean, LoadError?>("MiniAppLoading") {

    /**
     * Zero when unset; both limits are passed to MiniAppInvalidator when a Native mini app starts.
     */
    private val maxCount: Int = loadingOptions.maxCount ?: 0
    private val maxDays: Int = loadingOptions.maxDays ?: 0
    private val catchUnhandledExceptions: Boolean = loadingOptions.catchUnhandledExceptions ?: true
    private val checkDependencies: Boolean = loadingOptions.checkDependencies ?: false
    private val allowApiMocking: Boolean = loadingOptions.allowApiMocking ?: false

    // Security
    private val checkScopes: Boolean = loadingOptions.security?.checkScopes ?: false
    /**
     * All security values are null when the options carry no security section.
     */
    private val superAppToken = loadingOptions.security?.superAppToken
    private val tokenCheckUrl = loadingOptions.security?.tokenCheckUrl
    private val notAuthorizedPanel = loadingOptions.security?.notAuthorizedPanel
    private val notAuthorizedActivityClass = loadingOptions.security?.notAuthorizedActivity
    private val requestScopesPanel = loadingOptions.security?.requestScopesPanel
    private val requestScopesActivityClass = loadingOptions.security?.requestScopesActivity

    /**
     * Registered by launch just before the activity starts. On the next mini app start it records
     * the last-used time and, for Native apps, reads properties and runs the invalidator, then
     * unregisters itself, so it runs once per registration.
     */
    private val miniAppLifecycle = object : LifecycleListeners.MiniApp {
        override fun onMiniAppStarted(miniApp: MiniApp) {
            miniApp.preferences.setLastUsedNow()
            if (miniApp.type == MiniApp.Type.Native) {
                miniApp.files.readProperties()
                MiniAppInvalidator(miniApp).run(maxCount, maxDays)
            }
            Services.Application.lifecycle.unregisterMiniApplicationLifecycleListener(this)
        }

        override fun onMiniAppStopped(miniApp: MiniApp, reason: MiniAppStopReason) {
            // ignored
        }

        override fun onMiniAppException(miniApp: MiniApp, t: Throwable) {
            // ignored
        }
    }

    /**
     * Returns this task so callers can attach listeners; the outcome comes from launch or from the
     * download's failure.
     */
    fun load(miniApp: MiniApp): Task<Boolean, LoadError?> {
        execute {
            if (miniApp.isReadyToLaunch) {
                launch(miniApp)
            } else {
                // The download uses the same options, so its signature, web and dependency
                // settings match this load.
                DownloadTask.Builder(context).withOptions(loadingOptions).build().download(miniApp)
                    .addOnFailureListener(object: OnFailureListener<LoadError> {
                        override fun onFailure(error: LoadError) { this@LoadTask.onFailure(error) }
                    })
                    .addOnSuccessListener(object : OnSuccessListener<Boolean> {
                        override fun onSuccess(result: Boolean) { launch(miniApp) }
                    })
            }
        }

        return this
    }

    /**
     * A failed token check returns before the lifecycle listener is registered, so nothing stays
     * registered for a mini app that never starts.
     */
    fun launch(miniApp: MiniApp) {
        // check access token
        val tokenCheckUrlParsed = tokenCheckUrl?.toString()

        // A null URL, or one whose text is empty, skips verification and the launch goes on.
        if (tokenCheckUrlParsed.isNullOrEmpty()) {
            Services.Log.info(TAG, "Skipping token verification step as URL is null or empty.")
        } else if (!checkAuthorization(miniApp, tokenCheckUrl)) {
            Services.Log.error(TAG, "MiniApp '${miniApp.appEntry}' access token verification failed.")
            onFailure(LoadError.AUTHORIZATION)
            return
        }

        // register lifecycle listeners
        Services.Application.lifecycle.registerMiniApplicationLifecycleListener(miniAppLifecycle)

        // initialize dependencies
        if (checkDependencies && miniApp.type == MiniApp.Type.Native) {
            miniApp.dependencies.initialize()
        }

        // start with given loading options
        if (!start(miniApp)) {
            onFailure(LoadError.RUNTIME)
        } else {
            onSuccess(true)
        }
    }

    /**
     * The mini app is set on the application before startActivity and unloaded again when no
     * activity handles the intent, which launch reports as RUNTIME.
     */
    private fun start(miniApp: MiniApp): Boolean {
        var result: Boolean
        val intent = MiniAppIntentFactory.getLoadIntent(context, miniApp, catchUnhandledExceptions, allowApiMocking)
        try {
            Services.Application.setMiniApp(miniApp)
            context.startActivity(intent)
            result = true
        } catch (e: ActivityNotFoundException) {
            Services.Log.error(e)
            result = false
            Services.Application.unloadMiniApp()
        }

        return result
    }

    /**
     * Needs an absolute URL and a non-empty Super App token. It posts a JSON body holding
     * MiniAppId with OAuth security headers, and stores the access_token from a successful
     * response in the mini app's security manager.
     */
    private fun checkAuthorization(miniApp: MiniApp, miniAppTokenUri: Uri): Boolean {
        if (!miniAppTokenUri.isAbsolute) {
            Services.Log.error(TAG, "Invalid Mini App token retrieval URL '$miniAppTokenUri'")
            return false
        }

        if (superAppToken.isNullOrEmpty()) {
            Services.Log.error(TAG, "Super App token for MiniApp '" + miniApp.appEntry + "' is empty.")
            return false
        }

        val data = JSONObject().apply {
            put("MiniAppId", miniApp.id)
        }
        val headers = HttpHeaders.getSecurityHeaders("OAuth", superAppToken)

        var accessToken: String? = null
        try {
            val response = Services.HttpService.postJson(miniAppTokenUri.toString(), data, headers)
            if (response.responseOk) {
                accessToken = response.Data?.getString("access_token")
            }
        } catch (e: IOException) {
            Services.Log.error(TAG, "An error occurred retrieving Mini App access token", e)
        }

        // A response that is not OK, or one with null Data, also leaves accessToken null and fails
        // here.
        if (accessToken.isNullOrEmpty()) {
            return false
        }

        miniApp.securityManager.setAccessToken(accessToken)
        return true
    }

    class Builder(context: Context) : BaseBuilder<LoadTask>(context) {
        override fun build(): LoadTask {
            return LoadTask(context, loadingOptions)
        }
    }

    companion object {
        private const val TAG = "MiniAppLoading"
    }
}
