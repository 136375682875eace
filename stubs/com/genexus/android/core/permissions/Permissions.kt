// Stand-in for the host framework's permission groups: each groups the Android permissions (OS values) it covers.
package com.genexus.android.core.permissions

import android.Manifest

object Permissions {
    enum class Permission(vararg val osValues: String) {
        BLUETOOTH(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT),
        CALENDAR(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
        CAMERA(Manifest.permission.CAMERA),
        CONTACTS(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
        LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        MICROPHONE(Manifest.permission.RECORD_AUDIO),
        NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS),
        STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
    }

    @JvmStatic
    fun forOSValue(osValue: String): Permission? = Permission.values().firstOrNull { osValue in it.osValues }
}
