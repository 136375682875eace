/*
 * Startup presenter for web mini apps. It supplies a WebMiniApplicationLoader built from the
 * inherited load steps. Once loading finishes, it asks the view to open the entry screen and then
 * runs the inherited completion handling.
 */
package com.genexus.android.miniapps.web

import android.app.Activity
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.init.IStartupLoader
import com.genexus.android.core.init.StartupContract
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.miniapps.base.MiniAppStartupPresenter

class WebMiniAppStartupPresenter(miniApp: MiniApp, activity: Activity, private val view: StartupContract.View) :
    MiniAppStartupPresenter(miniApp, activity, view, false) {

    override fun getLoader(application: GenexusApplication): IStartupLoader {
        val steps = getLoadSteps()
        return WebMiniApplicationLoader(miniApp, steps)
    }

    override fun finishApplicationLoad() {
        // No native view definition exists for a web mini app, so the activity opens a browser
        // intent instead.
        view.launchEntryScreen(null)
        onApplicationLoadFinished()
    }
}
