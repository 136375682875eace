/*
 * Input for RequestPermission: one permission name for one mini app.
 */
package com.genexus.android.superapps.security.permissions.contracts

import com.genexus.android.core.superapps.MiniApp

data class SinglePermissionRequest(val miniApp: MiniApp, val permission: String)
