/*
 * Two activity-result contracts ask for permissions on behalf of a mini app by launching
 * MiniAppPermissionRequestActivity. Both contracts build their launch intent with the shared
 * getIntent, which carries the mini app's id, version and name plus the permission names as
 * extras. Before the activity is launched, getSynchronousResult asks
 * Services.SuperApps.permissions.check, and when the permissions are already held it returns a
 * result without showing any UI. Otherwise parseResult reads the grant results that come back in
 * the returned intent.
 */
package com.genexus.android.superapps.security.permissions.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.security.permissions.MiniAppPermissionRequestActivity

/**
 * The private constructor means the class only groups the nested contracts and is never
 * instantiated.
 */
class MiniAppContracts private constructor() {
    class RequestPermission : ActivityResultContract<SinglePermissionRequest, Boolean>() {
        override fun createIntent(context: Context, input: SinglePermissionRequest): Intent =
            getIntent(context, input.miniApp, arrayOf(input.permission))


        /**
         * A grant counts only when the result code is RESULT_OK and the grant array is present,
         * and then any granted entry yields true. For example, [PERMISSION_GRANTED] gives true,
         * while RESULT_CANCELED or a missing array gives false.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            intent?.takeIf { resultCode == Activity.RESULT_OK }
                ?.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
                ?.any { it == PackageManager.PERMISSION_GRANTED }
                ?: false

        /**
         * Returning null makes the launcher start the activity, while SynchronousResult(true)
         * skips the UI entirely.
         */
        override fun getSynchronousResult(context: Context, input: SinglePermissionRequest) =
            if (Services.SuperApps.permissions.check(input.miniApp, input.permission))
                SynchronousResult(true)
            else null

        companion object {
            internal const val ACTION_REQUEST_MINIAPP_PERMISSIONS = "com.genexus.android.superapps.contract.action.REQUEST_PERMISSIONS"
            internal const val EXTRA_PERMISSIONS = "com.genexus.android.superapps.extra.REQUEST_PERMISSIONS_NAMES"
            internal const val EXTRA_PERMISSION_GRANT_RESULTS = "com.genexus.android.superapps.extra.REQUEST_PERMISSIONS_RESULTS"
            internal const val EXTRAS_PERMISSIONS_MINIAPP_ID = "com.genexus.android.superapps.extra.REQUEST_MINIAPP_ID"
            internal const val EXTRAS_PERMISSIONS_MINIAPP_VERSION = "com.genexus.android.superapps.extra.REQUEST_MINIAPP_VERSION"
            internal const val EXTRAS_PERMISSIONS_MINIAPP_NAME = "com.genexus.android.superapps.extra.REQUEST_MINIAPP_NAME"

            /**
             * The intent targets the request activity explicitly, and the results parsed later are
             * looked up under the same extra keys defined here.
             */
            internal fun getIntent(
                context: Context,
                miniApp: MiniApp,
                permissions: Array<String>
            ): Intent = Intent(context, MiniAppPermissionRequestActivity::class.java).apply {
                action = ACTION_REQUEST_MINIAPP_PERMISSIONS

                putExtra(EXTRAS_PERMISSIONS_MINIAPP_ID, miniApp.id)
                putExtra(EXTRAS_PERMISSIONS_MINIAPP_VERSION, miniApp.version)
                putExtra(EXTRAS_PERMISSIONS_MINIAPP_NAME, miniApp.name)
                putExtra(EXTRA_PERMISSIONS, permissions)
            }
        }
    }

    class RequestMultiplePermissions : ActivityResultContract<MultiplePermissionRequest, Map<String, Boolean?>>() {
        override fun createIntent(context: Context, input: MultiplePermissionRequest): Intent =
            RequestPermission.getIntent(context, input.miniApp, input.permissions)

        /**
         * Unlike the single contract, this one does not check the result code. Names and grants
         * are paired by position, zip stops at the shorter list, and a repeated name keeps its
         * last value. For example, names [A, B] with grants [GRANTED, DENIED] give {A=true,
         * B=false}.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent?.run {
                val permissions = getStringArrayExtra(RequestPermission.EXTRA_PERMISSIONS)
                val grants = getIntArrayExtra(RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS)
                if (grants != null && permissions != null) {
                    val grantsMapped = grants.map { grant ->
                        when (grant) {
                            // a result of -5 carries no grant state
                            -5 -> null
                            else -> grant == PackageManager.PERMISSION_GRANTED
                        }
                    }
                    permissions.filterNotNull().zip(grantsMapped).toMap()
                } else null
            } ?: emptyMap()

        /**
         * An empty request finishes at once with an empty map. When every permission already
         * passes check, each one maps to true, and otherwise null sends the request to the
         * activity.
         */
        override fun getSynchronousResult(context: Context, input: MultiplePermissionRequest) =
            if (input.permissions.isEmpty())
                SynchronousResult(emptyMap())
            else if (input.permissions.all { p -> Services.SuperApps.permissions.check(input.miniApp, p) })
                SynchronousResult(input.permissions.associateWith<String, Boolean?> {true})
            else null
    }
}
