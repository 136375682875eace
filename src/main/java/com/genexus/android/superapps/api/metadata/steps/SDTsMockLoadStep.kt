/*
 * Gives super app mock loading an SDTs load step that adds nothing of its own and behaves exactly
 * like SDTsLoadStep.
 */
package com.genexus.android.superapps.api.metadata.steps

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.steps.SDTsLoadStep

class SDTsMockLoadStep(metadataFile: MetadataFile, application: GenexusApplication) :
    SDTsLoadStep(metadataFile, application)
