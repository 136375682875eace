// Stand-in for the host framework's lifecycle listeners and the application lifecycle that notifies them.
package com.genexus.android.core.application

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.genexus.android.core.application.lifecycle.ActivityResultRegistryHolder
import com.genexus.android.core.base.services.IApplication
import com.genexus.android.core.superapps.MiniAppStopReason
import java.util.concurrent.CopyOnWriteArrayList

class LifecycleListeners private constructor() {
    interface MetadataLoading {
        fun onMetadataLoadFinished(application: IApplication)
    }

    interface MiniApp {
        fun onMiniAppCreated(miniApp: com.genexus.android.core.superapps.MiniApp) {}
        fun onMiniAppStarted(miniApp: com.genexus.android.core.superapps.MiniApp)
        fun onMiniAppStopped(miniApp: com.genexus.android.core.superapps.MiniApp, reason: MiniAppStopReason)
        fun onMiniAppException(miniApp: com.genexus.android.core.superapps.MiniApp, t: Throwable)
    }
}

open class DefaultActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

class ApplicationLifecycle {
    private val metadataListeners = CopyOnWriteArrayList<LifecycleListeners.MetadataLoading>()
    private val miniAppListeners = CopyOnWriteArrayList<LifecycleListeners.MiniApp>()
    private var application: Application? = null
    val activityResultRegistryHolder = ActivityResultRegistryHolder()

    fun attach(application: Application) {
        this.application = application
        addActivityListener(activityResultRegistryHolder)
    }

    fun registerOnMetadataLoadFinished(listener: LifecycleListeners.MetadataLoading) { metadataListeners.add(listener) }
    fun unregisterOnMetadataLoadFinished(listener: LifecycleListeners.MetadataLoading) { metadataListeners.remove(listener) }
    fun notifyMetadataLoadFinished(app: IApplication) = metadataListeners.forEach { it.onMetadataLoadFinished(app) }

    fun registerMiniApplicationLifecycleListener(listener: LifecycleListeners.MiniApp) { miniAppListeners.add(listener) }
    fun unregisterMiniApplicationLifecycleListener(listener: LifecycleListeners.MiniApp) { miniAppListeners.remove(listener) }
    fun notifyMiniApplicationCreated(miniApp: com.genexus.android.core.superapps.MiniApp) = miniAppListeners.forEach { it.onMiniAppCreated(miniApp) }
    fun notifyMiniApplicationStarted(miniApp: com.genexus.android.core.superapps.MiniApp) = miniAppListeners.forEach { it.onMiniAppStarted(miniApp) }
    fun notifyMiniApplicationStopped(miniApp: com.genexus.android.core.superapps.MiniApp, reason: MiniAppStopReason) =
        miniAppListeners.forEach { it.onMiniAppStopped(miniApp, reason) }
    fun notifyMiniApplicationException(miniApp: com.genexus.android.core.superapps.MiniApp, t: Throwable) =
        miniAppListeners.forEach { it.onMiniAppException(miniApp, t) }

    fun addActivityListener(callbacks: Application.ActivityLifecycleCallbacks) {
        application?.registerActivityLifecycleCallbacks(callbacks)
    }

    fun removeActivityListener(callbacks: Application.ActivityLifecycleCallbacks) {
        application?.unregisterActivityLifecycleCallbacks(callbacks)
    }
}
