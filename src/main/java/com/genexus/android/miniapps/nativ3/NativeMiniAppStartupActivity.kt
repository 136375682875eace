/*
 * Starts the loaded mini app, passing each intent to a NativeMiniAppStartupPresenter before the
 * base startup activity handles it, and exits through the super app services when the startup
 * screen closes.
 */
package com.genexus.android.miniapps.nativ3

import android.content.Intent
import android.os.Bundle
import com.genexus.android.core.activities.StartupActivity
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.init.StartupContract
import com.genexus.android.core.superapps.MiniApp

/**
 * Load Mini App preliminary data and Metadata in order to start up its first screen.
 */
class NativeMiniAppStartupActivity : StartupActivity() {

    /**
     * Resolved when the activity is constructed, so a missing mini app makes instantiation fail.
     */
    private val miniApp: MiniApp = Services.Application.miniApp ?: throw IllegalStateException("There is no Mini App loaded")

    private val startupPresenter = NativeMiniAppStartupPresenter(miniApp, this, this, handleDeepLink = false)

    override fun onCreate(savedInstanceState: Bundle?) {
        startupPresenter.onCreate(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        startupPresenter.onNewIntent(intent)
        super.onNewIntent(intent)
    }

    override fun closeStartupScreen() {
        Services.SuperApps.exit(this)
    }

    /**
     * Ignores both arguments and returns the single presenter built with deep link handling off.
     */
    override fun getPresenter(genexusApplication: GenexusApplication, handleDeepLink: Boolean): StartupContract.Presenter {
        return this.startupPresenter
    }
}
