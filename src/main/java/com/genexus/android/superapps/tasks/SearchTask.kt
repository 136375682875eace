/*
 * Runs a mini-app search as a background task. search() starts execution, rejects URLs that are
 * not absolute, sends a GET expecting a JSON array with headers identifying the super app, and
 * reports exactly one success or failure. parseResponse is the hook subclasses override to read a
 * different reply shape. A null parse result becomes an invalid-response failure.
 */
package com.genexus.android.superapps.tasks

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.errors.SearchError
import com.genexus.android.core.tasking.Task
import org.json.JSONArray
import java.net.URI

internal open class SearchTask(private val serviceUrl: URI) :
    Task<MiniAppCollection, SearchError>("MiniAppSearching") {

    companion object {
        private const val PLATFORM_ANDROID = "ANDR"
    }

    constructor(url: String) : this(URI.create(url))

    fun search(): Task<MiniAppCollection, SearchError> {
        execute {
            // A relative URI such as "apps/list", or one without a host, fails before any network
            // call is made.
            if (!serviceUrl.isAbsolute || serviceUrl.host.isNullOrEmpty()) {
                this.onFailure(SearchError.INVALID_REQUEST)
            } else {
                val headers = getSuperAppHeaders(
                    id = Services.SuperApps.settings.id,
                    version = Services.SuperApps.settings.version
                )
                val response = Services.HttpService.getJSONArrayFromUrl(
                    serviceUrl.toString(),
                    headers
                )

                if (response == null) {
                    this.onFailure(SearchError.INVALID_RESPONSE)
                } else {
                    val collection = parseResponse(response)
                    if (collection != null) {
                        this.onSuccess(collection)
                    } else {
                        this.onFailure(SearchError.INVALID_RESPONSE)
                    }
                }
            }
        }
        // Returns this same task rather than a new one, so callers can keep using the instance
        // they started.
        return this
    }

    /**
     * Values come from the current super-app settings at call time, so a settings change affects
     * the next search.
     */
    private fun getSuperAppHeaders(id: String, version: Int): HashMap<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["SuperAppId"] = id
        headers["VersionId"] = version.toString()
        headers["PlatformId"] = PLATFORM_ANDROID
        // The cast holds because mutableMapOf creates a LinkedHashMap, which extends HashMap.
        return headers as HashMap<String, String>
    }

    /**
     * Default parsing hands the whole array to MiniAppCollection.
     */
    protected open fun parseResponse(response: JSONArray): MiniAppCollection? {
        return MiniAppCollection.fromJSONArray(response, true)
    }
}
