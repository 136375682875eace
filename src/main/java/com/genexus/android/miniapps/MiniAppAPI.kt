/*
 * Answers two methods by name, both delegated to MiniAppAPIOffline: Exit asks for the exit and
 * answers success-and-continue at once, and CurrentMiniAppId returns the current id as its value.
 */
package com.genexus.android.miniapps

import com.genexus.android.core.externalapi.ExternalApi
import com.genexus.android.core.externalapi.ExternalApiResult

/**
 * The mini app's own API (GeneXusMiniApps.MiniApp), the same methods MiniAppNativeInterface offers to JavaScript.
 */
class MiniAppAPI : ExternalApi() {
    init {
        addMethodHandler(METHOD_EXIT) {
            MiniAppAPIOffline.exit()
            ExternalApiResult.SUCCESS_CONTINUE
        }
        addMethodHandler(METHOD_CURRENT_MINI_APP_ID) { ExternalApiResult.success(MiniAppAPIOffline.currentMiniAppId()) }
    }

    companion object {
        private const val METHOD_EXIT = "Exit"
        private const val METHOD_CURRENT_MINI_APP_ID = "CurrentMiniAppId"
    }
}
