/*
 * Immutable holder pairing a name and value with an optional variable definition.
 */
package com.genexus.android.miniapps.web.javascript

import com.genexus.android.core.base.metadata.VariableDefinition

data class WebOutputParameter(
    val definition: VariableDefinition?,
    val name: String,
    val value: Any?
)
