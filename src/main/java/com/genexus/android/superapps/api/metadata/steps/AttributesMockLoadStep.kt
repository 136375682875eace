/*
 * Gives super app mock loading an attributes load step that adds nothing of its own and behaves
 * exactly like AttributesLoadStep.
 */
package com.genexus.android.superapps.api.metadata.steps

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.steps.AttributesLoadStep

class AttributesMockLoadStep(metadataFile: MetadataFile, application: GenexusApplication) :
    AttributesLoadStep(metadataFile, application)
