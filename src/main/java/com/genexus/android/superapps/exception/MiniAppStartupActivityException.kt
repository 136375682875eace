/*
 * Marks startup failures that the mini-app uncaught-exception handler never intercepts.
 */
package com.genexus.android.superapps.exception

class MiniAppStartupActivityException(message: String?) : IllegalArgumentException(message)
