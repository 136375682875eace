// Stand-in for the host's dynamic features module (on-demand feature delivery from an app store, which can't be had
// here): no module is installed and an installation always fails.
package com.genexus.android.dynamicfeatures

import android.content.Context
import com.genexus.android.core.framework.GenexusModule
import com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback

class DynamicFeaturesModule : GenexusModule {
    override fun initialize(context: Context) {}

    companion object {
        @JvmStatic
        fun getInstalledModules(): Set<String> = emptySet()

        @JvmStatic
        fun install(modules: List<String>, callback: OnModuleInstallationCallback) {
            callback.onModuleInstallationFailed(modules.toMutableList())
        }
    }
}
