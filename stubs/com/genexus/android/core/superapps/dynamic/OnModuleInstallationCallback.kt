// Stand-in for the host framework's dynamic module installation callback.
package com.genexus.android.core.superapps.dynamic

interface OnModuleInstallationCallback {
    fun onModuleInstallationFailed(modules: MutableList<String>)
    fun onModuleInstallationSuccessful(modules: MutableList<String>)
}
