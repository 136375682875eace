/*
 * Runs PatternSettingsLoadStep with a work-with settings loader bound to a mini app. The result is
 * that pattern settings come from that mini app's mock definitions.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.steps.PatternSettingsLoadStep
import com.genexus.android.core.base.metadata.settings.WorkWithSettingsLoader
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.api.metadata.loader.WorkWithSettingsMockLoader

/**
 * The base step is always given false as its third constructor argument, and callers cannot change
 * it.
 */
class PatternSettingsMockLoadStep(
    context: Context,
    application: GenexusApplication,
    private val miniApp: MiniApp
) : PatternSettingsLoadStep(context, application, false) {
    override fun getWWSettingsLoader(
        context: Context,
        application: GenexusApplication
    ): WorkWithSettingsLoader {
        // A new WorkWithSettingsMockLoader is created on each call and tied to this step's
        // miniApp.
        return WorkWithSettingsMockLoader(context, application, miniApp)
    }
}
