// Stand-in for the optional prototyper loader module (looked up by name): launching only counts the launch and ends
// successfully.
package com.genexus.android.superapps.prototyping

import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task
import com.genexus.android.superapps.sandbox.IPrototypingLoaderInvoker

class LoadPrototypingInvokerImpl : IPrototypingLoaderInvoker {
    override fun initialize() {}

    override suspend fun launch(): Task<Boolean, LoadError>? = Task<Boolean, LoadError>("Prototyper").also {
        launches++
        it.onSuccess(true)
    }

    companion object {
        var launches = 0
    }
}
