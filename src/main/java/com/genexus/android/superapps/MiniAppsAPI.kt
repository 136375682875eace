/*
 * Maps five method names to handlers. Load starts a load task and answers with its outcome through
 * resultOf. Check, grant and revoke answer at once with the permission manager's result.
 * RequestPermission answers SUCCESS_WAIT and resumes the action later from its callback. Each
 * handler takes its mini app from the first parameter and the permission name from the second,
 * converted with toString.
 */
package com.genexus.android.superapps

import android.content.pm.PackageManager
import android.net.Uri
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalapi.ExternalApiResult
import com.genexus.android.core.superapps.LoadingOptions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.permissions.OnMiniAppRequestPermissionResultCallback
import com.genexus.android.superapps.security.permissions.MiniAppPermissionsManager

/**
 * The super app's API to load mini apps and manage their permissions (GeneXusSuperApps.MiniApps).
 */
class MiniAppsAPI : TaskExternalApi() {
    /**
     * Read on every access, so it follows whatever Services.SuperApps holds at call time; the cast
     * throws if those permissions are of another type.
     */
    private val permissions: MiniAppPermissionsManager
        get() = Services.SuperApps.permissions as MiniAppPermissionsManager

    init {
        // Loading options are rebuilt from the current settings on each Load call.
        addMethodHandler(METHOD_LOAD) { resultOf(Services.SuperApps.load(it[0] as MiniApp, getLoadingOptions())) }
        addMethodHandler(METHOD_CHECK_PERMISSION) { ExternalApiResult.success(permissions.check(it[0] as MiniApp, it[1].toString())) }
        addMethodHandler(METHOD_GRANT_PERMISSION) { ExternalApiResult.success(permissions.grant(it[0] as MiniApp, it[1].toString())) }
        addMethodHandler(METHOD_REVOKE_PERMISSION) { ExternalApiResult.success(permissions.revoke(it[0] as MiniApp, it[1].toString())) }
        addMethodHandler(METHOD_REQUEST_PERMISSION) {
            // The answer comes when the user has chosen, as whether the permission was granted.
            permissions.request(it[0] as MiniApp, arrayOf(it[1].toString()), REQUEST_CODE, object : OnMiniAppRequestPermissionResultCallback {
                override fun onMiniAppRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
                    // True only if every requested permission was granted. With one permission per
                    // request that is its own result, and an empty array would give true.
                    resume(ExternalApiResult.success(grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }))
                    return true
                }
            })
            // The action stays waiting until resume is called from the callback.
            ExternalApiResult.SUCCESS_WAIT
        }
    }

    /**
     * Mini apps load as the super app's settings say.
     */
    private fun getLoadingOptions() = LoadingOptions().apply {
        val settings = Services.SuperApps.settings
        catchUnhandledExceptions = settings.catchUnhandledExceptions
        checkDependencies = settings.checkDynamicDependencies
        maxCount = settings.maxCount
        maxDays = settings.maxDays
        security = LoadingOptions.Security().apply {
            superAppToken = settings.superAppToken
            // A missing token check URL leaves the Uri null instead of parsing anything.
            tokenCheckUrl = settings.tokenCheckUrl?.let { Uri.parse(it) }
            notAuthorizedPanel = settings.getMiniAppNotAuthorizedUI()
        }
    }

    companion object {
        private const val METHOD_LOAD = "Load"
        private const val METHOD_CHECK_PERMISSION = "CheckPermission"
        private const val METHOD_GRANT_PERMISSION = "GrantPermission"
        private const val METHOD_REVOKE_PERMISSION = "RevokePermission"
        private const val METHOD_REQUEST_PERMISSION = "RequestPermission"
        /**
         * One fixed request code is used for every permission request.
         */
        private const val REQUEST_CODE = 1
    }
}
