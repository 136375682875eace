/*
 * Turns the server's reply into a collection of prototyping apps, replacing only the parsing step
 * of the inherited search request. The reply's first element must hold an "apps" array. One shared
 * version, read once from a separate metadata URL, applies to every entry. Each entry's own
 * digits-only version code is used only when that shared version is missing. Entries that fail to
 * parse are logged and skipped, so one bad entry does not fail the whole search.
 */
package com.genexus.android.superapps.tasks

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.base.services.UrlBuilder
import com.genexus.android.core.superapps.MiniAppCollection
import com.genexus.android.core.superapps.PrototypingApplication
import com.genexus.android.core.superapps.PrototypingApplicationCollection
import org.json.JSONArray
import org.json.JSONException

internal class SearchPrototyperTask(private val urlBuilder: UrlBuilder) :
    SearchTask(urlBuilder.applicationsUrl) {

    /**
     * A null return makes the base search report an invalid response, but an "apps" array whose
     * entries all fail to parse still yields an empty collection, which counts as success.
     */
    override fun parseResponse(response: JSONArray): MiniAppCollection? {
        val pmAppsEntry = response.optJSONObject(0) ?: return null
        val miniAppList = pmAppsEntry.optJSONArray("apps") ?: return null
        val rootUrl = urlBuilder.rootUrl
        // Fetched once per parse, not per app; this blocking network call runs inside the task's
        // execution.
        val prototyperVersion = getPrototyperVersion(
            urlBuilder.metadataVersionUrl,
        )
        val prototypers = PrototypingApplicationCollection()
        repeat(miniAppList.length()) { index ->
            try {
                val app = miniAppList.getJSONObject(index)
                val appEntry = app.getString("n")
                val properties = app.getJSONObject("properties")
                // Non-digits are stripped, so "1.2.3" becomes "123". An empty or all-letter value
                // becomes "", which toIntOrNull turns into null.
                val versionCode = properties.getString(
                    "idAPPAndroidVersionCode"
                ).filter {
                    it.isDigit()
                }

                // The remote version wins for every app. With no remote version and a code of "",
                // the version falls back to 1.
                val prototyper = PrototypingApplication(
                    appEntry,
                    prototyperVersion ?: versionCode.toIntOrNull() ?: 1 //If the app version is not set, set the version to 1 only for prototyper
                ).apply {
                    name = appEntry
                    this.appEntry = appEntry
                    apiUri = rootUrl
                    metadataRemoteUrl = urlBuilder.getApplicationMetadataUrl(this.appEntry)
                }
                prototypers.add(prototyper)
            } catch (e: JSONException) {
                Services.Log.error("Invalid Mini App properties", e)
            }
        }
        return prototypers
    }

    /**
     * Gives null when the request yields no JSON or when "version" is not a plain integer.
     */
    private fun getPrototyperVersion(metadataVersionUrl: String): Int? {
        val data = Services.HttpService.getJSONFromUrl(metadataVersionUrl) ?: return null
        val version = data.optString("version") ?: return null
        return version.toIntOrNull()
    }
}
