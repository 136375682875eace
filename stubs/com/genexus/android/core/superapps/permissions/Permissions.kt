// Stand-in for the host framework's mini app permission contracts.
package com.genexus.android.core.superapps.permissions

import com.genexus.android.core.superapps.MiniApp

interface IMiniAppsPermissionManager {
    fun check(miniApp: MiniApp, permission: String): Boolean
}

interface OnMiniAppRequestPermissionResultCallback {
    fun onMiniAppRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}
