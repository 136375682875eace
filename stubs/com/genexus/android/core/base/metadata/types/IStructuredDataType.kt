// Stand-in for the host framework's structured data type contract.
package com.genexus.android.core.base.metadata.types

import com.genexus.android.core.base.metadata.StructureDefinition

interface IStructuredDataType {
    val structure: StructureDefinition
}
