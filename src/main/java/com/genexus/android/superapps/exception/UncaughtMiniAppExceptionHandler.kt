/*
 * Reports uncaught exceptions to the lifecycle while a mini app is running. On a background
 * thread, and only when catching is enabled, it stops the mini app instead of letting the process
 * crash.
 */
package com.genexus.android.superapps.exception

import android.app.Activity
import android.os.Looper
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniAppStopReason
import kotlin.system.exitProcess

class UncaughtMiniAppExceptionHandler(
    private val oldExceptionHandler: Thread.UncaughtExceptionHandler?,
    private val activity: Activity,
    private val shouldCatchException: Boolean
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        val miniApp = Services.Application.miniApp

        if (e !is MiniAppStartupActivityException && miniApp != null) {
            Services.Application.lifecycle.notifyMiniApplicationException(miniApp, e)

            if (shouldCatchException && Looper.getMainLooper().thread != t) {
                Services.SuperApps.exit(activity, MiniAppStopReason.EXCEPTION)
                // Puts the previous handler back as the process default.
                Thread.setDefaultUncaughtExceptionHandler(oldExceptionHandler)

                return
            }
        }

        // Everything else goes to the previous handler, or the process exits with status 1 when
        // there is none. That covers main-thread exceptions, startup exceptions, and exceptions
        // raised with no mini app running.
        oldExceptionHandler?.uncaughtException(t, e) ?: exitProcess(1)
    }
}
