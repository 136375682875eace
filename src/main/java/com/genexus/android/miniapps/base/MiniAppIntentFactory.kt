/*
 * Builds intents aimed at the startup activity that matches a mini app's type. Load intents carry
 * the entry point, the server URL and the flags that the startup presenter reads back. Exit
 * intents go to the same activity with an unload flag and a stop reason.
 */
package com.genexus.android.miniapps.base

import android.content.Context
import android.content.Intent

import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.MiniAppStopReason
import com.genexus.android.miniapps.nativ3.NativeMiniAppStartupActivity
import com.genexus.android.miniapps.web.WebMiniAppBrowserActivity
import com.genexus.android.miniapps.web.WebMiniAppStartupActivity

/**
 * Builds the intents used to load, unload and browse mini apps.
 */
object MiniAppIntentFactory {
    fun getLoadIntent(
        context: Context,
        miniApp: MiniApp,
        catchUnhandledExceptions: Boolean,
        allowApiMocking: Boolean,
    ): Intent = Intent(context, getMiniAppActivityClass(miniApp)).apply {
        // NEW_TASK lets a context that is not an activity start the mini app activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // MiniAppStartupPresenter.onCreate throws unless this extra is true.
        putExtra("load", true)
        putExtra("name", miniApp.name)
        putExtra("main", miniApp.appEntry)
        putExtra("catchUnhandledExceptions", catchUnhandledExceptions)
        putExtra("allowApiMocking", allowApiMocking)
        putExtra("ServerURL", miniApp.apiUri)
        putExtra("ReloadMetadata", true)

        if (miniApp.type == MiniApp.Type.Web)
            putExtra("ShareSession", true)
    }

    fun getExitIntent(context: Context, miniApp: MiniApp, reason: MiniAppStopReason): Intent = Intent(
        context,
        getMiniAppActivityClass(miniApp)
    ).apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // MiniAppStartupPresenter.onNewIntent throws unless this extra is true, and it falls back
        // to UNKNOWN when stopReason is missing.
        putExtra("unload", true)
        putExtra("stopReason", reason)
    }

    fun getBrowserIntent(context: Context) = Intent(context, WebMiniAppBrowserActivity::class.java)

    /**
     * Any type other than Web or Native throws IllegalArgumentException, so neither load nor exit
     * intents can be built for it.
     */
    private fun getMiniAppActivityClass(miniApp: MiniApp): Class<*> = when (miniApp.type) {
        MiniApp.Type.Web -> WebMiniAppStartupActivity::class.java
        MiniApp.Type.Native -> NativeMiniAppStartupActivity::class.java
        else -> throw IllegalArgumentException("MiniApp type '${miniApp.type}' not supported")
    }
}
