// Stand-in for the host framework's URL builder of a GeneXus server (the layout the stubs' server serves).
package com.genexus.android.core.base.services

class UrlBuilder(serverUrl: String) {
    val rootUrl: String = if (serverUrl.endsWith("/")) serverUrl else "$serverUrl/"
    val applicationsUrl: String get() = rootUrl + "gxmetadata/applications.json"
    val metadataVersionUrl: String get() = rootUrl + "gxmetadata/version.json"

    fun getApplicationMetadataUrl(appEntry: String): String = rootUrl + "gxmetadata/" + appEntry + ".zip"
}
