// Stand-in for the host framework's activity helper.
package com.genexus.android.core.activities

import android.app.Activity
import com.genexus.android.core.base.services.ApplicationService
import com.genexus.android.core.base.services.Services

object ActivityHelper {
    @JvmStatic
    fun getCurrentActivity(): Activity? = (Services.Application as? ApplicationService)?.currentActivity
}
