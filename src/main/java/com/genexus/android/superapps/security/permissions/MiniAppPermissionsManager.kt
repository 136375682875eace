/*
 * Records each mini app's permission decisions in that mini app's preferences and relays runtime
 * permission requests through a MiniAppPermissionController. request stores the mini app under its
 * request code and hands the controller this object as the result callback.
 * onMiniAppRequestPermissionsResult then looks up and removes that entry, saves every result and
 * forwards the results to the caller's callback. grant and revoke write fixed statuses through the
 * same setPermissions path. Only one caller callback is held, so a second request replaces the
 * callback of one still pending.
 */
package com.genexus.android.superapps.security.permissions

import android.content.pm.PackageManager
import com.genexus.android.core.permissions.Permissions
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.superapps.permissions.IMiniAppsPermissionManager
import com.genexus.android.core.superapps.permissions.OnMiniAppRequestPermissionResultCallback

class MiniAppPermissionsManager : IMiniAppsPermissionManager,
    OnMiniAppRequestPermissionResultCallback {

    private val requests: MutableMap<Int, MiniApp> = mutableMapOf()

    private var controller: MiniAppPermissionController = MiniAppPermissionController()

    private var requestCallback: OnMiniAppRequestPermissionResultCallback? = null

    override fun check(miniApp: MiniApp, permission: String): Boolean {
        return check(miniApp, arrayOf(permission))
    }

    /**
     * Stops at the first permission whose stored status counts as denied and returns false; an
     * empty array returns true without reading preferences.
     */
    fun check(miniApp: MiniApp, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            val status = miniApp.preferences.getPermissionStatus(permission)
            // A stored status of -5 counts as not granted, same as PERMISSION_DENIED
            if (status == PackageManager.PERMISSION_DENIED || status == -5) {
                return false
            }
        }
        return true
    }

    fun request(
        miniApp: MiniApp,
        permissions: Array<String>,
        requestCode: Int,
        requestCallback: OnMiniAppRequestPermissionResultCallback?
    ) {
        // The request code keys the pending map, so reusing a code before its result arrives
        // overwrites the earlier mini app.
        this.requestCallback = requestCallback
        controller.setMiniApp(miniApp)
        controller.request(permissions, requestCode, this)
        requests[requestCode] = miniApp
    }

    override fun onMiniAppRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // A code not recorded by request gets false and nothing is saved; a recorded code is
        // removed at once, so each code is answered only once.
        if (!requests.containsKey(requestCode)) {
            return false
        }
        val miniApp = requests[requestCode] ?: return false
        requests.remove(requestCode)
        if (!setPermissions(miniApp, permissions, grantResults)) {
            return false
        }

        // Results are saved before this remapping, so preferences keep the raw value while the
        // caller sees a denial; [0, -5] is stored as [0, -5] and reported as [0, -1]. The remap
        // changes the passed array in place.
        requestCallback?.let {
            // Callers only see -5 reported as a plain denial
            grantResults.forEachIndexed { index, result ->
                if (result == -5) {
                    grantResults[index] = PackageManager.PERMISSION_DENIED
                }
            }
            it.onMiniAppRequestPermissionsResult(requestCode, permissions, grantResults)
        }
        return true
    }

    fun grant(miniApp: MiniApp, permission: String): Boolean {
        return grant(miniApp, arrayOf(permission))
    }

    fun grant(miniApp: MiniApp, permissions: Array<String>): Boolean {
        // Every entry is set to PERMISSION_GRANTED (0); an empty array writes nothing and still
        // returns true.
        val grantResults = IntArray(permissions.size)
        for (i in grantResults.indices) {
            grantResults[i] = PackageManager.PERMISSION_GRANTED
        }
        return setPermissions(miniApp, permissions, grantResults)
    }

    fun revoke(miniApp: MiniApp, permission: String): Boolean {
        return revoke(miniApp, arrayOf(permission))
    }

    fun revoke(miniApp: MiniApp, permissions: Array<String>): Boolean {
        val grantResults = IntArray(permissions.size)
        for (i in grantResults.indices) {
            grantResults[i] = PackageManager.PERMISSION_DENIED
        }
        return setPermissions(miniApp, permissions, grantResults)
    }

    private fun setPermissions(
        miniApp: MiniApp,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Tracks permission groups already written, so if two names map to the same group, only
        // the first name's result is saved, for all of that group's OS values.
        val savedPermissions = mutableSetOf<Permissions.Permission>()
        permissions.forEachIndexed { index, p ->
            val permission = Permissions.forOSValue(p)
            // Names that forOSValue cannot map are skipped silently.
            if (permission != null && !savedPermissions.contains(permission)) {
                savedPermissions.add(permission)
                val result = grantResults[index]
                permission.osValues.forEach { value ->
                    miniApp.preferences.savePermissionStatus(value, result)
                }
            }
        }

        // Returns true no matter how many names were saved.
        return true
    }
}
