/*
 * Bundles a mini app with the permission names for RequestMultiplePermissions. equals and hashCode
 * are overridden so that the array is compared by content, because the data-class defaults would
 * compare array references.
 */
package com.genexus.android.superapps.security.permissions.contracts

import com.genexus.android.core.superapps.MiniApp

data class MultiplePermissionRequest(val miniApp: MiniApp, val permissions: Array<String>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MultiplePermissionRequest

        if (miniApp != other.miniApp) return false
        if (!permissions.contentEquals(other.permissions)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = miniApp.hashCode()
        result = 31 * result + permissions.contentHashCode()
        return result
    }
}
