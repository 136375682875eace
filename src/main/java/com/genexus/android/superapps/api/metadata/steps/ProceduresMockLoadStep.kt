/*
 * Gives super app mock loading a procedures load step that adds nothing of its own and behaves
 * exactly like ProceduresLoadStep.
 */
package com.genexus.android.superapps.api.metadata.steps

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.loader.MetadataFile
import com.genexus.android.core.base.metadata.loader.steps.ProceduresLoadStep

class ProceduresMockLoadStep(metadataFile: MetadataFile, application: GenexusApplication) :
    ProceduresLoadStep(metadataFile, application)
