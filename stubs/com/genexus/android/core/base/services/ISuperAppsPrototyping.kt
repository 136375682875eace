// Stand-in for the host framework's prototyping contract.
package com.genexus.android.core.base.services

import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task

interface ISuperAppsPrototyping {
    suspend fun loadSandbox(): Task<Boolean, LoadError>?
    fun isEnabled(): Boolean
}
