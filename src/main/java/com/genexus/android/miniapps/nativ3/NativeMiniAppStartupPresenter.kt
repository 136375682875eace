/*
 * Runs startup for a native mini app, keeping the regular presenter type but forwarding intents
 * and initialization events to an inner MiniAppStartupPresenter. That inner presenter asks this
 * class for its loader, which takes the mini app load steps and, when the launching intent allowed
 * it, appends an API mock step.
 */
package com.genexus.android.miniapps.nativ3

import android.app.Activity
import android.content.Intent
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.init.IStartupLoader
import com.genexus.android.core.init.RegularStartupContract
import com.genexus.android.core.init.RegularStartupPresenter
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.base.IMiniAppStartupHandler
import com.genexus.android.miniapps.base.MiniAppStartupPresenter
import com.genexus.android.superapps.api.metadata.SuperAppApiMockLoadStep

open class NativeMiniAppStartupPresenter(miniApp: MiniApp, private val activity: Activity, view: RegularStartupContract.View, handleDeepLink: Boolean) :
    RegularStartupPresenter(miniApp, view, handleDeepLink), IMiniAppStartupHandler {

    /**
     * Set only in onCreate, so getLoader sees the intent flag only if onCreate ran first;
     * onNewIntent leaves it unchanged.
     */
    private var allowApiMocking: Boolean = false

    private val startupPresenter = object : MiniAppStartupPresenter(miniApp, activity, view, handleDeepLink) {
        // Routed back to the outer class so the optional mock step is included.
        override fun getLoader(application: GenexusApplication) = this@NativeMiniAppStartupPresenter.getLoader(application)

        override fun finishApplicationLoad() = onApplicationLoadFinished()
    }

    override fun onCreate(intent: Intent) {
        allowApiMocking = intent.getBooleanExtra("allowApiMocking", false)
        startupPresenter.onCreate(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        startupPresenter.onNewIntent(intent)
    }

    override fun onInitializationUpdateNeeded(appStoreUrl: String?) {
        startupPresenter.onInitializationUpdateNeeded(appStoreUrl)
    }

    override fun onInitializationInvalidUrl() {
        startupPresenter.onInitializationInvalidUrl()
    }

    override fun onApplicationLoadStarted() {
        startupPresenter.onApplicationLoadStarted()
    }

    override fun onApplicationLoadFinished() {
        // Lets the mini app presenter finish the application load.
        startupPresenter.finishApplicationLoad()
    }

    override fun getLoader(application: GenexusApplication): IStartupLoader {
        // Copied to a mutable list; with, say, three base steps and mocking allowed, the loader
        // gets four, the mock step last.
        val loadSteps = startupPresenter.getLoadSteps().toMutableList()

        // allowApiMocking comes from the launching intent and is false by default.
        if (allowApiMocking)
            loadSteps.add(SuperAppApiMockLoadStep(application.asMiniApp(), activity))

        return MiniApplicationLoader(application.asMiniApp(), loadSteps)
    }
}
