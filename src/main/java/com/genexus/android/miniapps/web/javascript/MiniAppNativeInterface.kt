/*
 * Gives web mini app JavaScript two synchronous calls under the given object name: ending the mini
 * app through the super app, and reading the running mini app's id.
 */
package com.genexus.android.miniapps.web.javascript

import android.app.Activity

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniAppStopReason

import de.andycandy.android.bridge.CallType
import de.andycandy.android.bridge.DefaultJSInterface
import de.andycandy.android.bridge.NativeCall

class MiniAppNativeInterface(private val activity: Activity, objectName:String) : DefaultJSInterface(objectName) {
    @NativeCall(CallType.FULL_SYNC)
    fun Exit() {
        Services.SuperApps.exit(activity, MiniAppStopReason.REQUESTED)
    }

    @NativeCall(CallType.FULL_SYNC)
    fun CurrentMiniAppId(): String {
        val app = Services.Application.miniApp
        // With no running mini app the result is an empty string.
        return app?.id ?: ""
    }
}
