package com.genexus.android.miniapps.web.actions

/**
 * Exception thrown when a Web Mini App method call has failed.
 */
internal class WebMiniAppMethodFailedException(text: String) : RuntimeException(text)
