/*
 * Reacts to mini app lifecycle events: a stop with an authorization reason is passed to
 * SecurityHelper, and thrown exceptions are reported. The constructor flag decides whether
 * exceptions are reported at all, and starts are ignored.
 */
package com.genexus.android.superapps

import com.genexus.android.core.application.LifecycleListeners
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppException
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.superapps.security.SecurityHelper

class MiniAppsLifecycleListener(private val logExceptions: Boolean) : LifecycleListeners.MiniApp {

    override fun onMiniAppStarted(miniApp: MiniApp) {
    }

    override fun onMiniAppStopped(miniApp: MiniApp, reason: MiniAppStopReason) {
        // Only authorization stops are handled, and any other stop reason does nothing.
        if (reason == MiniAppStopReason.AUTHORIZATION) {
            SecurityHelper(Services.Application.appContext).handleNotAuthorized()
        }
    }

    override fun onMiniAppException(miniApp: MiniApp, t: Throwable) {

        if (!logExceptions) return

        // Keys are set before reporting so the report can name the mini app, and this is skipped
        // when crashlytics is null.
        Services.Analytics.crashlytics?.run {
            setCustomKey("MiniAppName", miniApp.name)
            setCustomKey("MiniAppId", miniApp.id)
            setCustomKey("MiniAppVersion", miniApp.version)
        }

        val miniAppException = MiniAppException("MiniApp threw exception:", t)
        Services.Log.error(miniAppException)
        Services.Analytics.onException(miniAppException)
    }
}
