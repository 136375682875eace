// Stand-in for the optional sandbox loader module (looked up by name): launching only counts the launch and ends
// successfully.
package com.genexus.android.superapps.sandbox

import com.genexus.android.core.superapps.errors.LoadError
import com.genexus.android.core.tasking.Task

class LoadSandboxInvokerImpl : IPrototypingLoaderInvoker {
    override fun initialize() {}

    override suspend fun launch(): Task<Boolean, LoadError>? = Task<Boolean, LoadError>("Sandbox").also {
        launches++
        it.onSuccess(true)
    }

    companion object {
        var launches = 0
    }
}
