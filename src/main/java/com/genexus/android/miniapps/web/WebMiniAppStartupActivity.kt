/*
 * Startup screen for a web mini app. It hands each launch intent to a WebMiniAppStartupPresenter
 * and returns that same presenter from getPresenter, whatever arguments are passed. When loading
 * ends, the entry screen is a browser intent built by MiniAppIntentFactory, not a native view.
 * Closing the startup screen exits through the super app services.
 */
package com.genexus.android.miniapps.web

import android.content.Intent
import android.os.Bundle
import com.genexus.android.core.activities.BaseStartupActivity
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.IViewDefinition
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.init.StartupContract
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.base.MiniAppIntentFactory

class WebMiniAppStartupActivity : BaseStartupActivity() {

    /**
     * Construction fails with IllegalStateException if no mini app is loaded, so the activity
     * can't exist without one.
     */
    private val miniApp: MiniApp = checkNotNull(Services.Application.miniApp) { "There is no Mini App loaded" }

    private val startupPresenter: WebMiniAppStartupPresenter = WebMiniAppStartupPresenter(miniApp, this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter receives the intent before the base class's own onCreate runs.
        startupPresenter.onCreate(intent)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        startupPresenter.onNewIntent(intent)
        super.onNewIntent(intent)
    }

    /**
     * The mainView argument is ignored, because the presenter always passes null here.
     */
    override fun launchEntryScreen(mainView: IViewDefinition?) {
        val startWebApp = MiniAppIntentFactory.getBrowserIntent(this)
        startActivity(startWebApp)
    }

    override fun closeStartupScreen() {
        Services.SuperApps.exit(this)
    }

    override fun getPresenter(genexusApplication: GenexusApplication?, handleDeepLink: Boolean): StartupContract.Presenter = startupPresenter
}
