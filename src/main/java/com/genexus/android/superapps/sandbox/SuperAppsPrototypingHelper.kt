/*
 * Offers sandbox and prototyper loading plus application search for super apps. Both loaders are
 * found by class name through reflection when the helper is built. A build that lacks either class
 * gets null for it, and the matching load call then returns null. Loads check the camera
 * permission at runtime, and searches delegate to search tasks.
 */
package com.genexus.android.superapps.sandbox

import android.Manifest
import androidx.annotation.RequiresPermission
import com.genexus.android.core.base.services.ISuperAppsPrototyping
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.UrlBuilder
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.PrototypingApplicationCollection
import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.superapps.errors.SearchError
import com.genexus.android.core.tasking.Task
import com.genexus.android.superapps.tasks.SearchPrototyperTask
import kotlin.reflect.full.primaryConstructor

class SuperAppsPrototypingHelper() : ISuperAppsPrototyping {
    companion object {
        private const val SANDBOX_INVOKER_IMPL_CLASS = "com.genexus.android.superapps.sandbox.LoadSandboxInvokerImpl"
        private const val PROTOTYPING_INVOKER_IMPL_CLASS = "com.genexus.android.superapps.prototyping.LoadPrototypingInvokerImpl"
    }

    /**
     * Created eagerly during construction. It is null when the class is absent or has no primary
     * constructor.
     */
    private var sandboxInvoker: IPrototypingLoaderInvoker? = getInvoker(SANDBOX_INVOKER_IMPL_CLASS)
    private var prototypingInvoker: IPrototypingLoaderInvoker? = getInvoker(PROTOTYPING_INVOKER_IMPL_CLASS)

    @RequiresPermission(Manifest.permission.CAMERA)
    override suspend fun loadSandbox(): Task<Boolean, LoadError>? {
        // Checked at runtime as well, because the annotation only lints callers. A denied
        // permission throws instead of returning null.
        if (!Services.Permissions.checkSelfPermissions(Manifest.permission.CAMERA)) {
            throw SecurityException("Camera permission is needed in order to execute LoadSandbox")
        }

        return sandboxInvoker?.launch()
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    suspend fun loadPrototyping(): Task<Boolean, LoadError>? {
        if (!Services.Permissions.checkSelfPermissions(Manifest.permission.CAMERA)) {
            throw SecurityException("Camera permission is needed in order to execute LoadPrototyper")
        }

        return prototypingInvoker?.launch()
    }

    fun searchByServicesUrl(servicesUrl: String) : Task<PrototypingApplicationCollection, SearchError> {
        // Builds the request URL from the services URL and runs the prototyper search on it.
        return SearchPrototyperTask(UrlBuilder(servicesUrl)).search() as Task<PrototypingApplicationCollection, SearchError>
    }

    fun searchByToken(url: String, token: String) : Task<MiniAppCollection, SearchError> {
        // The URL must end with the token. For example, url ".../apps/abc" with token "abc"
        // passes, while token "xyz" throws.
        if (!url.endsWith(token)) {
            throw IllegalArgumentException("SearchByToken URL is invalid")
        }

        return Services.SuperApps.search(url)
    }

    override fun isEnabled(): Boolean {
        // Disabled while a mini app is active or when no sandbox loader could be created. The
        // prototyping loader plays no part here.
        return !Services.Application.hasActiveMiniApp() && sandboxInvoker != null
    }

    private fun getInvoker(clazz: String): IPrototypingLoaderInvoker? {
        return try {
            (Class.forName(clazz).kotlin.primaryConstructor?.call() as IPrototypingLoaderInvoker?)?.also {
                it.initialize()
            }
        }
        catch (ignored: ClassNotFoundException) {
            null // class not present
        }
    }
}
