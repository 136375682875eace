/*
 * Maps Android permission names to string resources that describe them, and builds the prompt
 * shown when a mini app asks for a permission. The map is filled once, in the object's init, and
 * some entries are added only on newer API levels. The three-argument get looks up a description
 * and falls back to the raw permission name if none is found. It then formats that text with the
 * mini app name into an HTML string resource and converts the result to an AnnotatedString for
 * Compose.
 */
package com.genexus.android.superapps.security.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_CALENDAR
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.os.Build
import androidx.compose.ui.text.AnnotatedString
import com.genexus.android.superapps.R
import com.genexus.android.util.getHtmlSpannedString
import com.genexus.android.util.toAnnotatedString

/**
 * Extending HashMap makes the inherited single-argument get the lookup used below; several
 * permissions share one description, so both Bluetooth names show the same text.
 */
internal object PermissionResourceId : HashMap<String, Int>() {
    init {
        put(BLUETOOTH, R.string.permission_description_bluetooth)
        put(BLUETOOTH_ADMIN, R.string.permission_description_bluetooth)
        // Added only from the API level that defines the permission, here S, Q and TIRAMISU. On
        // older devices the lookup misses, and get(context, ...) shows the raw permission name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            put(BLUETOOTH_CONNECT, R.string.permission_description_bluetooth)
        }
        // Read and write calendar access share one text, so a prompt for either reads the same.
        put(READ_CALENDAR, R.string.permission_description_calendar)
        put(WRITE_CALENDAR, R.string.permission_description_calendar)
        put(CAMERA, R.string.permission_description_camera)
        put(READ_CONTACTS, R.string.permission_description_contacts)
        put(WRITE_CONTACTS, R.string.permission_description_contacts)
        put(ACCESS_COARSE_LOCATION, R.string.permission_description_location)
        put(ACCESS_FINE_LOCATION, R.string.permission_description_location)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(ACCESS_BACKGROUND_LOCATION, R.string.permission_description_location)
        }
        put(RECORD_AUDIO, R.string.permission_description_microphone)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            put(POST_NOTIFICATIONS, R.string.permission_description_notifications)
        }
        // Both storage permissions map to one description, like the calendar and contacts pairs.
        put(READ_EXTERNAL_STORAGE, R.string.permission_description_storage)
        put(WRITE_EXTERNAL_STORAGE, R.string.permission_description_storage)
    }

    /**
     * For example, get(context, CAMERA, "Shop") fills permission_request_text with "Shop" and the
     * camera description; an unmapped name is passed through unchanged as the second argument.
     */
    fun get(context: Context, androidPermission: String, miniAppName: String): AnnotatedString {
        // The inner get is the map lookup, which returns null on a miss, and that null triggers
        // the fallback.
        val permissionDescription =
            get(androidPermission)?.let { context.getString(it) } ?: androidPermission
        return context.getHtmlSpannedString(
            id = R.string.permission_request_text,
            formatArgs = arrayOf(miniAppName, permissionDescription)
        ).toAnnotatedString()
    }
}
