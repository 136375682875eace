/*
 * Drives a mini app's startup activity from load to unload. onCreate requires the load flag and
 * installs an uncaught-exception handler. The base presenter's load callbacks then report creation
 * and start to the application lifecycle. onNewIntent handles unload by clearing any API mock,
 * unloading the mini app, reporting the stop reason and finishing the task. The update and
 * invalid-URL callbacks always throw. Subclasses may supply sync and metadata listeners.
 */
package com.genexus.android.miniapps.base

import android.app.Activity
import android.content.Intent

import com.genexus.android.core.base.metadata.loader.MetadataLoadStep
import com.genexus.android.core.base.metadata.loader.SyncManager
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.IntentHelper
import com.genexus.android.core.init.BaseStartupPresenter
import com.genexus.android.core.init.IStartupLoader
import com.genexus.android.core.init.StartupContract
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.superapps.exception.MiniAppStartupActivityException
import com.genexus.android.superapps.exception.UncaughtMiniAppExceptionHandler

/**
 * Basic MiniApp presenter. Override to change behavior.
 */
abstract class MiniAppStartupPresenter(
    protected val miniApp: MiniApp,
    private val startupActivity: Activity,
    view: StartupContract.View,
    handleDeepLink: Boolean
) : BaseStartupPresenter(miniApp, view, handleDeepLink), IMiniAppStartupHandler {

    // IMiniAppStartupHandler implementation ---------------------------------

    override fun onCreate(intent: Intent) {
        val isLoadRequest = intent.getBooleanExtra("load", false)
        if (!isLoadRequest) {
            throw MiniAppStartupActivityException("MiniApp startup activity called but no LOAD parameter was found")
        }
        // Exception catching stays on when the extra is absent.
        val shouldCatchException = intent.getBooleanExtra("catchUnhandledExceptions", true)
        setupMiniAppErrorHandling(shouldCatchException)
    }

    override fun onNewIntent(intent: Intent?) {
        // A null intent counts as a missing unload flag and throws.
        val isUnloadRequest = intent != null && intent.getBooleanExtra("unload", false)
        if (!isUnloadRequest) {
            throw MiniAppStartupActivityException("MiniApp startup activity called but no UNLOAD parameter was found")
        }

        // A missing stop reason, or one that is not a MiniAppStopReason, becomes UNKNOWN.
        val reason: MiniAppStopReason =
            IntentHelper.getSerializableExtra(intent, "stopReason", MiniAppStopReason::class.java)
                ?: MiniAppStopReason.UNKNOWN
        // When the super-app api is null, the safe call skips clearing the mock.
        Services.SuperApps.api?.setMock(null)
        Services.Application.unloadMiniApp()

        // The stop notification comes after the unload, and it still carries this presenter's
        // miniApp.
        Services.Application.lifecycle.notifyMiniApplicationStopped(miniApp, reason)

        // Finishes the activity and also removes its task from the recent tasks list.
        startupActivity.finishAndRemoveTask()
    }

    private fun setupMiniAppErrorHandling(shouldCatchException: Boolean) {
        // The previous default handler is passed to the new one, so each call to onCreate wraps
        // whatever handler is currently installed.
        val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
        val newHandler = UncaughtMiniAppExceptionHandler(currentHandler, startupActivity, shouldCatchException)
        Thread.setDefaultUncaughtExceptionHandler(newHandler)
    }

    override fun onInitializationUpdateNeeded(appStoreUrl: String?) {
        // error() throws IllegalStateException, so a mini app that reports a needed update crashes
        // its startup.
        error("MiniApps cannot request updates at this time")
    }

    override fun onInitializationInvalidUrl() {
        error("MiniApps cannot have an invalid server URL")
    }

    override fun onApplicationLoadStarted() {
        Services.Application.lifecycle.notifyMiniApplicationCreated(miniApp)
    }

    override fun onApplicationLoadFinished() {
        Services.Application.lifecycle.notifyMiniApplicationStarted(miniApp)
    }

    // Optional overrides ----------------------------------------------------

    open fun getSyncListener(): SyncManager.Listener? = null

    open fun getMetadataListener(): IStartupLoader.MetadataListener? = null

    /**
     * This method is not open, so subclasses cannot change the empty list of load steps.
     */
    fun getLoadSteps(): List<MetadataLoadStep> = emptyList()
}
