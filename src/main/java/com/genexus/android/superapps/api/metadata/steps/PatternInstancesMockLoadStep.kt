/*
 * Swaps the dashboard and work-with loaders of PatternInstancesLoadStep for mock versions bound to
 * a mini app. Everything else in the base step stays the same. Only the choice of loader for each
 * pattern kind changes.
 */
package com.genexus.android.superapps.api.metadata.steps

import android.content.Context
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.DashboardMetadataLoader
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.WorkWithMetadataLoader
import com.genexus.android.core.base.metadata.loader.steps.PatternInstancesLoadStep
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.superapps.api.metadata.loader.DashboardMockMetadataLoader
import com.genexus.android.superapps.api.metadata.loader.WorkWithMockMetadataLoader

class PatternInstancesMockLoadStep(
    context: Context,
    metadataFile: MetadataFile,
    application: GenexusApplication,
    private val miniApp: MiniApp
) : PatternInstancesLoadStep(context, metadataFile, application) {
    override fun getDashboardLoader(
        context: Context,
        application: GenexusApplication
    ): DashboardMetadataLoader {
        // A new DashboardMockMetadataLoader is created on each call, carrying this step's miniApp
        // so dashboards read that mini app's mock definitions.
        return DashboardMockMetadataLoader(context, application, miniApp)
    }

    override fun getWorkWithLoader(
        context: Context,
        application: GenexusApplication
    ): WorkWithMetadataLoader {
        // Like the dashboard loader, a new WorkWithMockMetadataLoader is created on each call for
        // the same miniApp, so both pattern kinds load from one mini app.
        return WorkWithMockMetadataLoader(context, application, miniApp)
    }
}
