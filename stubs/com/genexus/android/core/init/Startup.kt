// Stand-in for the host framework's startup contracts and presenters: start() notifies the load start, loads the
// application with the presenter's loader, then finishes the load (entry screen, load finished), or closes the
// startup screen when the load fails.
package com.genexus.android.core.init

import android.content.Context
import com.genexus.android.ContextImpl
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.IViewDefinition
import com.genexus.android.core.base.metadata.loader.ApplicationLoader
import com.genexus.android.core.base.metadata.loader.LoadResult
import com.genexus.android.core.base.metadata.loader.SyncManager
import com.genexus.android.core.base.services.Services

interface StartupContract {
    interface View {
        fun launchEntryScreen(mainView: IViewDefinition?)
        fun closeStartupScreen()
    }

    interface Presenter {
        fun start()
    }
}

interface RegularStartupContract {
    interface View : StartupContract.View
}

interface IStartupLoader {
    interface MetadataListener

    fun loadApplication(gxContext: ContextImpl, context: Context, syncListener: SyncManager.Listener?, metadataListener: MetadataListener?): LoadResult
}

abstract class BaseStartupPresenter(
    private val application: GenexusApplication,
    private val view: StartupContract.View,
    protected val handleDeepLink: Boolean
) : StartupContract.Presenter {

    abstract fun getLoader(application: GenexusApplication): IStartupLoader

    open fun onApplicationLoadStarted() {}

    open fun onApplicationLoadFinished() {}

    open fun onInitializationUpdateNeeded(appStoreUrl: String?) {}

    open fun onInitializationInvalidUrl() {}

    open fun finishApplicationLoad() {
        view.launchEntryScreen(application.definition.getView(application.appEntry))
        onApplicationLoadFinished()
    }

    override fun start() {
        onApplicationLoadStarted()
        val context = Services.Application.appContext
        val result = getLoader(application).loadApplication(ContextImpl(context), context, null, null)
        if (result.code == LoadResult.RESULT_OK) {
            finishApplicationLoad()
        } else {
            Services.Log.error("Startup", "Application '${application.appEntry}' load failed with result code ${result.code}")
            view.closeStartupScreen()
        }
    }
}

open class RegularStartupPresenter(application: GenexusApplication, view: RegularStartupContract.View, handleDeepLink: Boolean) :
    BaseStartupPresenter(application, view, handleDeepLink) {
    override fun getLoader(application: GenexusApplication): IStartupLoader = ApplicationLoader(application)
}
