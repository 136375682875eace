/*
 * Implements the super app service with the module's own classes. Search and load each build a new
 * task per call. Permissions and prototyping are single instances kept for the helper's life, and
 * settings are read from the host's main application on every call. Exit does nothing when no mini
 * app is loaded.
 */
package com.genexus.android.superapps

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.genexus.android.core.base.metadata.superapp.api.SuperAppApi
import com.genexus.android.core.base.services.ISuperApps
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.core.superapps.SuperAppSettings
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.superapps.errors.SearchError
import com.genexus.android.core.tasking.Task
import com.genexus.android.miniapps.base.MiniAppIntentFactory
import com.genexus.android.superapps.sandbox.SuperAppsPrototypingHelper
import com.genexus.android.superapps.security.permissions.MiniAppPermissionsManager
import com.genexus.android.superapps.tasks.LoadTask
import com.genexus.android.superapps.tasks.SearchTask

/**
 * The module's implementation of Services.SuperApps.
 */
class SuperAppsHelper(private val context: Context) : ISuperApps {
    /**
     * Null until setApi is called.
     */
    private var api: SuperAppApi? = null
    private val permissions = MiniAppPermissionsManager()
    private val prototyping = SuperAppsPrototypingHelper()

    override fun getApi(): SuperAppApi? = api

    override fun setApi(api: SuperAppApi?) {
        this.api = api
    }

    // The super app's own configuration, as the host gives it.
    override fun getSettings(): SuperAppSettings = Services.Application.main.superAppSettings

    override fun getPermissions(): MiniAppPermissionsManager = permissions

    override fun getPrototyping(): SuperAppsPrototypingHelper = prototyping

    override fun search(url: String): Task<MiniAppCollection, SearchError> = SearchTask(url).search()

    /**
     * A new LoadTask is built for every load from the given options.
     */
    override fun load(miniApp: MiniApp, options: LoadingOptions): Task<Boolean, LoadError?> =
        LoadTask.Builder(context).withOptions(options).build().load(miniApp)

    /**
     * An exit without a reason counts as requested.
     */
    override fun exit(activity: Activity?) = exit(activity, MiniAppStopReason.REQUESTED)

    override fun exit(activity: Activity?, reason: MiniAppStopReason) {
        // With no loaded mini app there is nothing to exit.
        val miniApp = Services.Application.miniApp ?: return
        // Without an activity the exit intent starts from the application context, in a new task.
        activity?.startActivity(MiniAppIntentFactory.getExitIntent(activity, miniApp, reason))
            ?: context.startActivity(MiniAppIntentFactory.getExitIntent(context, miniApp, reason).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
