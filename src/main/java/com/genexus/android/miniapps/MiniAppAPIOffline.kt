/*
 * Exposes static helpers for the running mini app: its id, or an empty string when no mini app is
 * loaded, and a request to exit it.
 */
package com.genexus.android.miniapps

import com.genexus.android.core.activities.ActivityHelper
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniAppStopReason

object MiniAppAPIOffline {

    @JvmStatic
    fun currentMiniAppId(): String = Services.Application.miniApp?.id ?: ""

    @JvmStatic
    fun exit() = Services.SuperApps.exit(ActivityHelper.getCurrentActivity(), MiniAppStopReason.REQUESTED)
}
