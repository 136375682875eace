// Stand-in for the host framework's super apps types: options, settings, collections, reasons and errors.
package com.genexus.android.core.superapps

import android.net.Uri
import org.json.JSONArray
import org.json.JSONException

class LoadingOptions {
    var allowWebMiniApps: Boolean? = null
    var checkSignature: Boolean? = null
    var checkDependencies: Boolean? = null
    var maxCount: Int? = null
    var maxDays: Int? = null
    var catchUnhandledExceptions: Boolean? = null
    var allowApiMocking: Boolean? = null
    var security: Security? = null

    class Security {
        var checkScopes: Boolean? = null
        var superAppToken: String? = null
        var tokenCheckUrl: Uri? = null
        var notAuthorizedPanel: String? = null
        var notAuthorizedActivity: Class<*>? = null
        var requestScopesPanel: String? = null
        var requestScopesActivity: Class<*>? = null
    }
}

/** The super app's own configuration, as the host app gives it. */
class SuperAppSettings {
    var id: String = ""
    var version: Int = 0
    var catchUnhandledExceptions: Boolean = true
    var checkDynamicDependencies: Boolean = false
    var notAuthorizedPanel: String? = null
    var superAppToken: String? = null
    var tokenCheckUrl: String? = null
    var maxCount: Int = 0
    var maxDays: Int = 0

    fun getMiniAppNotAuthorizedUI(): String? = notAuthorizedPanel
}

enum class MiniAppStopReason { UNKNOWN, REQUESTED, EXCEPTION, AUTHORIZATION }

class MiniAppException(message: String, cause: Throwable) : RuntimeException(message, cause)

class SuperAppApiNotSetException : IllegalStateException("Super App API is not set")

open class MiniAppCollection : ArrayList<MiniApp>() {
    companion object {
        /** The mini apps of a search answer; with skipInvalid, entries that can't be read are left out. */
        @JvmStatic
        fun fromJSONArray(array: JSONArray, skipInvalid: Boolean): MiniAppCollection = MiniAppCollection().apply {
            for (index in 0 until array.length()) {
                try {
                    add(MiniApp.fromJSON(array.getJSONObject(index)))
                } catch (e: JSONException) {
                    if (!skipInvalid) throw e
                }
            }
        }
    }
}

class PrototypingApplication(appEntry: String, version: Int) : MiniApp(appEntry, version)

class PrototypingApplicationCollection : MiniAppCollection()
