/*
 * Receives the startup activity's creation intent and any later intent, which may be null.
 */
package com.genexus.android.miniapps.base

import android.content.Intent

interface IMiniAppStartupHandler {
    fun onCreate(intent: Intent)
    fun onNewIntent(intent: Intent?)
}
