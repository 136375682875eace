/*
 * Contract for optional loaders: initialize() is called after construction, then launch() starts
 * loading.
 */
package com.genexus.android.superapps.sandbox

import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task

interface IPrototypingLoaderInvoker {
    fun initialize()
    suspend fun launch(): Task<Boolean, LoadError>?
}
