// Stand-in for the host framework's metadata enumerations.
package com.genexus.android.core.base.metadata.enums

enum class Connectivity { Online, Offline }

object GxObjectTypes {
    const val PROCEDURE: Short = 4
    const val PANEL: Short = 5
    const val EXTERNAL_OBJECT: Short = 6

    /** The type of an object key "Type:Name" (Procedure, Panel or ExternalObject); -1 for any other. */
    @JvmStatic
    fun getGxObjectTypeFromName(key: String?): Short = when (key?.substringBefore(':', "")) {
        "Procedure" -> PROCEDURE
        "Panel" -> PANEL
        "ExternalObject" -> EXTERNAL_OBJECT
        else -> -1
    }
}
