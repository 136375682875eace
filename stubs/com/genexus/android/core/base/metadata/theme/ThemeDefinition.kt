// Stand-in for the host framework's theme definition.
package com.genexus.android.core.base.metadata.theme

import com.genexus.android.core.base.serialization.INodeObject

class ThemeDefinition(val name: String, val isDesignSystem: Boolean, val node: INodeObject)
